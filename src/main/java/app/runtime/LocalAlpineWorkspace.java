/*
 * Describes one workspace by an id, a host path and a root path, plus the path it appears under
 * inside the Alpine environment. Equality, hashing and the text form follow the data-class pattern
 * over all four fields.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class LocalAlpineWorkspace {
    public final String alpinePath;
    public final String hostPath;
    public final String rootPath;
    public final String workspaceId;

    public LocalAlpineWorkspace(String workspaceId, String hostPath, String rootPath) {
        this.workspaceId = workspaceId;
        this.hostPath = hostPath;
        this.rootPath = rootPath;
        // Every instance gets this same alpinePath, so in practice the other three fields decide
        // equality and hashing.
        this.alpinePath = "/work";
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalAlpineWorkspace)) {
            return false;
        }
        LocalAlpineWorkspace workspace = (LocalAlpineWorkspace) other;
        if (!Intrinsics.areEqual(this.workspaceId, workspace.workspaceId) || !Intrinsics.areEqual(this.hostPath, workspace.hostPath) || !Intrinsics.areEqual(this.rootPath, workspace.rootPath) || !Intrinsics.areEqual(this.alpinePath, workspace.alpinePath)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Fields are folded in declaration order, workspaceId first and alpinePath last.
        // workspaceId and alpinePath are dereferenced directly and must be non-null.
        return this.alpinePath.hashCode() + DataClassParts.stringHash(this.rootPath, DataClassParts.stringHash(this.hostPath, this.workspaceId.hashCode() * 31, 31), 31);
    }

    public String toString() {
        StringBuilder builder = DataClassParts.builderOf("LocalAlpineWorkspace(workspaceId=", this.workspaceId, ", hostPath=", this.hostPath, ", rootPath=");
        builder.append(this.rootPath);
        builder.append(", alpinePath=");
        builder.append(this.alpinePath);
        builder.append(")");
        return builder.toString();
    }
}
