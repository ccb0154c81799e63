package collections;

import kotlin.collections.ArraysKt;

import java.util.List;

/** Kotlin's Array.toList under the name LocalProxy calls. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> List<T> toList(T[] items) {
        return ArraysKt.toList(items);
    }
}
