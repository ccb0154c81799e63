package text;

import kotlin.text.StringsKt;

import java.util.List;

/** The Kotlin string helpers under the names the runtime code calls; each is StringsKt's. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }

    /** defaultMask is the Kotlin default-argument mask of the call: ignoreCase stays false. */
    public static int indexOf(String text, char c, int startIndex, int defaultMask) {
        return text.indexOf(c, startIndex);
    }

    /** defaultMask: ignoreCase false and no limit. */
    public static List<String> split(String text, String[] delimiters, int defaultMask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static void requireLimit(int limit) {
        StringsKt.requireNonNegativeLimit(limit);
    }

    public static String substringAfter(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** The text after the first delimiter, or the whole text without one. */
    public static String textAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static String takeLast(String text, int n) {
        return StringsKt.takeLast(text, n);
    }
}
