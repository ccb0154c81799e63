/*
 * Orders File objects by their last name element, exactly in mode 0 and ignoring case otherwise;
 * arguments are cast to File, so any other type throws ClassCastException.
 */
package app.runtime;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public final class FileNameComparator implements Comparator {
    public final int mode;

    public FileNameComparator(int mode) {
        this.mode = mode;
    }

    // Mode 0 compares names as they are, any other mode ignores case.
    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0:
                String leftName = ((File) left).getName();
                String rightName = ((File) right).getName();
                // The same String reference gives 0 at once; otherwise compareTo orders by UTF-16
                // code units, so 'B.txt' sorts before 'a.txt'.
                return leftName == rightName ? 0 : leftName == null ? -1 : rightName == null ? 1 : leftName.compareTo(rightName);
            default:
                File leftFile = (File) left;
                String leftFileName = leftFile.getName();
                Intrinsics.checkNotNullExpressionValue(leftFileName, "getName(...)");
                // Locale.ROOT keeps lower-casing the same under every default locale, so 'I'
                // always becomes 'i'.
                Locale locale = Locale.ROOT;
                String leftLower = leftFileName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(leftLower, "toLowerCase(...)");
                String rightFileName = ((File) right).getName();
                Intrinsics.checkNotNullExpressionValue(rightFileName, "getName(...)");
                String rightLower = rightFileName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(rightLower, "toLowerCase(...)");
                // Names differing only in case, such as 'A.txt' and 'a.txt', compare as 0.
                return leftLower == rightLower ? 0 : leftLower.compareTo(rightLower);
        }
    }
}
