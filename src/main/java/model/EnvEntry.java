package model;

/** One key and value of a status map, as Kotlin's Pair. */
public final class EnvEntry {
    public final Object key;
    public final Object value;

    public EnvEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
