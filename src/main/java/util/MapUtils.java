package util;

import java.util.LinkedHashMap;
import java.util.Map;

import model.EnvEntry;

/** Kotlin's mapOf(vararg pairs): the entries in their order, a later key replacing an earlier one. */
public final class MapUtils {
    private MapUtils() {
    }

    public static Map mapOf(EnvEntry[] entries) {
        LinkedHashMap map = new LinkedHashMap(entries.length * 2);
        for (EnvEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
