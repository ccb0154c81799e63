package core;

/** Kotlin's Unit under the name StateSetter returns. */
public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
