package app.runtime;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

/**
 * Orders files by name; the mode picks case-sensitive or case-insensitive order.
 */
public final class FileNameComparator implements Comparator {
    public final int mode;

    public FileNameComparator(int i) {
        this.mode = i;
    }

    // Mode 0 compares names as they are, any other mode ignores case.
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                String name = ((File) obj).getName();
                String name2 = ((File) obj2).getName();
                // Compares UTF-16 code units, so "B.txt" sorts before "a.txt".
                return name == name2 ? 0 : name == null ? -1 : name2 == null ? 1 : name.compareTo(name2);
            default:
                File file = (File) obj;
                String name3 = file.getName();
                Intrinsics.checkNotNullExpressionValue(name3, "getName(...)");
                // Locale.ROOT keeps lowercasing stable under locales such as Turkish, where "I"
                // would lower to a dotless i.
                Locale locale = Locale.ROOT;
                String lowerCase = name3.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String name4 = ((File) obj2).getName();
                Intrinsics.checkNotNullExpressionValue(name4, "getName(...)");
                String lowerCase2 = name4.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                // "A.txt" and "a.txt" compare as 0, so a sorted set using this mode keeps only one
                // of them.
                return lowerCase == lowerCase2 ? 0 : lowerCase.compareTo(lowerCase2);
        }
    }
}
