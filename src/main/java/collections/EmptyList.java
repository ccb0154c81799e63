package collections;

import kotlin.collections.CollectionsKt;

import java.util.List;

/** Kotlin's empty list under the name LocalProxy uses. */
public final class EmptyList {
    public static final List INSTANCE = CollectionsKt.emptyList();

    private EmptyList() {
    }
}
