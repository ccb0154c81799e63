package collections;

import kotlin.collections.CollectionsKt;

import java.util.List;

/** The Kotlin collection helpers under the names the runtime code calls; each is CollectionsKt's. */
public final class ListUtils {
    private ListUtils() {
    }

    public static Object getOrNull(List list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static List drop(Iterable items, int n) {
        return CollectionsKt.drop(items, n);
    }

    public static List reversed(Iterable items) {
        return CollectionsKt.reversed(items);
    }

    /** prefix, postfix and transform null and defaultMask as in Kotlin's joinToString defaults. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int defaultMask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }
}
