package text;

import kotlin.text.StringsKt;

/** Kotlin's String.startsWith(prefix, ignoreCase) under the names the runtime code calls. */
public final class StringReplacer {
    private StringReplacer() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
