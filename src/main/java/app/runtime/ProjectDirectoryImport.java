/*
 * Stores one imported project directory's display name and path, source URI, import path and file
 * count. equals, hashCode and toString give it value semantics over all five fields.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class ProjectDirectoryImport {
    public final String displayName;
    public final String displayPath;
    public final int fileCount;
    public final String importPath;
    public final String sourceUri;

    public ProjectDirectoryImport(String displayName, String displayPath, String sourceUri, String importPath, int fileCount) {
        this.displayName = displayName;
        this.displayPath = displayPath;
        this.sourceUri = sourceUri;
        this.importPath = importPath;
        this.fileCount = fileCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProjectDirectoryImport)) {
            return false;
        }
        ProjectDirectoryImport that = (ProjectDirectoryImport) other;

        // The string fields use Intrinsics.areEqual, which treats two nulls as equal and otherwise
        // calls equals; fileCount is compared last as a primitive.
        if (!Intrinsics.areEqual(this.displayName, that.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayPath, that.displayPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sourceUri, that.sourceUri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.importPath, that.importPath)) {
            return false;
        }
        return this.fileCount == that.fileCount;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order displayName, displayPath, sourceUri, importPath,
        // fileCount, the same set that equals compares.
        return Integer.hashCode(this.fileCount) + DataClassParts.stringHash(this.importPath, DataClassParts.stringHash(this.sourceUri, DataClassParts.stringHash(this.displayPath, this.displayName.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ProjectDirectoryImport(displayName=");
        sb.append(this.displayName);
        sb.append(", displayPath=");
        sb.append(this.displayPath);
        sb.append(", sourceUri=");
        sb.append(this.sourceUri);
        sb.append(", importPath=");
        sb.append(this.importPath);
        sb.append(", fileCount=");
        sb.append(this.fileCount);
        sb.append(")");
        return sb.toString();
    }
}
