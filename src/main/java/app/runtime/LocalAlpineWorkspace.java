package app.runtime;

/**
 * Maps a host workspace directory to its path inside Alpine. alpinePath is always "/work",
 * whatever the arguments.
 */
public final class LocalAlpineWorkspace {
    public final String alpinePath;
    public final String hostPath;
    public final String rootPath;
    public final String workspaceId;

    public LocalAlpineWorkspace(String workspaceId, String hostPath, String rootPath) {
        this.workspaceId = workspaceId;
        this.hostPath = hostPath;
        this.rootPath = rootPath;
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
        // alpinePath is constant, so this comparison differs only in the other three fields.
        if (!L0.g_2.a(this.workspaceId, workspace.workspaceId) || !L0.g_2.a(this.hostPath, workspace.hostPath) || !L0.g_2.a(this.rootPath, workspace.rootPath) || !L0.g_2.a(this.alpinePath, workspace.alpinePath)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // workspaceId must be non-null, because its hashCode is called directly.
        return this.alpinePath.hashCode() + I0.a_2.f(this.rootPath, I0.a_2.f(this.hostPath, this.workspaceId.hashCode() * 31, 31), 31);
    }

    public String toString() {
        StringBuilder builder = I0.a_2.l("LocalAlpineWorkspace(workspaceId=", this.workspaceId, ", hostPath=", this.hostPath, ", rootPath=");
        builder.append(this.rootPath);
        builder.append(", alpinePath=");
        builder.append(this.alpinePath);
        builder.append(")");
        return builder.toString();
    }
}
