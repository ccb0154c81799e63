package text;

import kotlin.text.StringsKt;

/** Kotlin's String.toIntOrNull under the names the runtime code calls. */
public final class IntParser {
    private IntParser() {
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Integer parseIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
