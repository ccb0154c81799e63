package lists;

import java.util.Collections;
import java.util.List;

/** Kotlin's listOf(element): a list of the one element, which may be null. */
public final class Listing {
    private Listing() {
    }

    public static <T> List<T> parse(T element) {
        return Collections.singletonList(element);
    }
}
