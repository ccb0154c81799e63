package app.runtime;

/**
 * Immutable view of a runner job's state at one moment.
 */
public final class RunnerJobSnapshot {
    public final String chatId;
    public final long createdAtEpochMs;
    public final Integer exitCode;
    public final String jobId;
    public final String kind;
    public final String logPath;
    public final String message;
    public final String output;
    public final String status;
    public final long updatedAtEpochMs;
    public final String workspaceId;
    public final String workspacePath;

    public RunnerJobSnapshot(String jobId, String kind, String status, Integer exitCode, String workspaceId, String workspacePath, String logPath, String output, long createdAtEpochMs, long updatedAtEpochMs, String message, String chatId) {
        this.jobId = jobId;
        this.kind = kind;
        this.status = status;
        this.exitCode = exitCode;
        this.workspaceId = workspaceId;
        this.workspacePath = workspacePath;
        this.logPath = logPath;
        this.output = output;
        this.createdAtEpochMs = createdAtEpochMs;
        this.updatedAtEpochMs = updatedAtEpochMs;
        this.message = message;
        this.chatId = chatId;
    }

    /**
     * Every map value is a string: timestamps and exit code are stringified, e.g. createdAtEpochMs
     * 1500 becomes "1500".
     */
    public final B0.f_2 toMap() {
        B0.f_2 map = new B0.f_2();
        map.put("jobId", this.jobId);
        map.put("kind", this.kind);
        map.put("status", this.status);
        map.put("workspaceId", this.workspaceId);
        map.put("workspacePath", this.workspacePath);
        map.put("logPath", this.logPath);
        map.put("output", this.output);
        map.put("createdAtEpochMs", String.valueOf(this.createdAtEpochMs));
        map.put("updatedAtEpochMs", String.valueOf(this.updatedAtEpochMs));
        map.put("message", this.message);
        String chatId = this.chatId;
        // chatId is optional in the map. The 11-argument constructor supplies "".
        if (!P0.e_2.T(chatId)) {
            map.put("chatId", chatId);
        }
        Integer exitCode = this.exitCode;
        // A null exitCode leaves the key out instead of writing "null".
        if (exitCode != null) {
            map.put("exitCode", String.valueOf(exitCode.intValue()));
        }
        return map.b();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RunnerJobSnapshot)) {
            return false;
        }
        RunnerJobSnapshot snapshot = (RunnerJobSnapshot) other;
        if (!L0.g_2.a(this.jobId, snapshot.jobId) || !L0.g_2.a(this.kind, snapshot.kind) || !L0.g_2.a(this.status, snapshot.status) || !L0.g_2.a(this.exitCode, snapshot.exitCode) || !L0.g_2.a(this.workspaceId, snapshot.workspaceId) || !L0.g_2.a(this.workspacePath, snapshot.workspacePath) || !L0.g_2.a(this.logPath, snapshot.logPath) || !L0.g_2.a(this.output, snapshot.output) || this.createdAtEpochMs != snapshot.createdAtEpochMs || this.updatedAtEpochMs != snapshot.updatedAtEpochMs || !L0.g_2.a(this.message, snapshot.message) || !L0.g_2.a(this.chatId, snapshot.chatId)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // jobId, kind, status and the other strings must be non-null. Only exitCode may be null,
        // and it hashes as 0.
        int hash = I0.a_2.f(this.status, I0.a_2.f(this.kind, this.jobId.hashCode() * 31, 31), 31);
        Integer exitCode = this.exitCode;
        return this.chatId.hashCode() + I0.a_2.f(this.message, (Long.hashCode(this.updatedAtEpochMs) + ((Long.hashCode(this.createdAtEpochMs) + I0.a_2.f(this.output, I0.a_2.f(this.logPath, I0.a_2.f(this.workspacePath, I0.a_2.f(this.workspaceId, (hash + (exitCode == null ? 0 : exitCode.hashCode())) * 31, 31), 31), 31), 31)) * 31)) * 31, 31);
    }

    public String toString() {
        StringBuilder builder = I0.a_2.l("RunnerJobSnapshot(jobId=", this.jobId, ", kind=", this.kind, ", status=");
        builder.append(this.status);
        builder.append(", exitCode=");
        builder.append(this.exitCode);
        builder.append(", workspaceId=");
        I0.a_2.p(builder, this.workspaceId, ", workspacePath=", this.workspacePath, ", logPath=");
        I0.a_2.p(builder, this.logPath, ", output=", this.output, ", createdAtEpochMs=");
        builder.append(this.createdAtEpochMs);
        builder.append(", updatedAtEpochMs=");
        builder.append(this.updatedAtEpochMs);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(", chatId=");
        builder.append(this.chatId);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Same as the full constructor with chatId "", which toMap then leaves out.
     */
    public RunnerJobSnapshot(String jobId, String kind, String status, Integer exitCode, String workspaceId, String workspacePath, String logPath, String output, long createdAtEpochMs, long updatedAtEpochMs, String message) {
        this(jobId, kind, status, exitCode, workspaceId, workspacePath, logPath, output, createdAtEpochMs, updatedAtEpochMs, message, "");
    }
}
