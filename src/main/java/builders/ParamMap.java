package builders;

import java.util.LinkedHashMap;
import java.util.Map;

/** Kotlin's buildMap builder: entries in insertion order, then the map. */
public final class ParamMap extends LinkedHashMap<String, String> {
    public Map<String, String> build() {
        return this;
    }
}
