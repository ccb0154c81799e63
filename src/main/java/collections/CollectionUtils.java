package collections;

import kotlin.collections.CollectionsKt;

import java.util.List;

/** Kotlin's listOf(vararg) under the name AppServerResult calls. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> listOf(T[] items) {
        return CollectionsKt.listOf(items);
    }
}
