/*
 * Captures one runner job at a point in time: identity, kind, status, optional exit code,
 * workspace, log location, output, timestamps, message and chat id. toMap flattens it into string
 * pairs for callers, while equals, hashCode and toString follow the data-class pattern over all
 * twelve fields. The shorter constructor defaults chatId to an empty string, which toMap then
 * leaves out.
 */
package app.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RunnerJobSnapshot {
    public final String chatId;
    public final long createdAtEpochMs;
    /**
     * May be null. toMap then omits the key, and hashCode counts it as 0.
     */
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
     * A LinkedHashMap keeps the keys in the order they are put, and every value is converted to a
     * string. The map is returned wrapped read-only.
     */
    public final Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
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
        // chatId is added only when it holds a non-whitespace character, so "" and "  " both leave
        // the key out.
        if (!StringsKt.isBlank(chatId)) {
            map.put("chatId", chatId);
        }
        Integer exitCode = this.exitCode;
        if (exitCode != null) {
            // The exit code goes last, as text, so 0 becomes "0" and -1 becomes "-1".
            map.put("exitCode", String.valueOf(exitCode.intValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RunnerJobSnapshot)) {
            return false;
        }
        RunnerJobSnapshot snapshot = (RunnerJobSnapshot) other;
        // All twelve fields take part: the timestamps by primitive comparison and the rest through
        // null-tolerant Intrinsics.areEqual.
        if (!Intrinsics.areEqual(this.jobId, snapshot.jobId) || !Intrinsics.areEqual(this.kind, snapshot.kind) || !Intrinsics.areEqual(this.status, snapshot.status) || !Intrinsics.areEqual(this.exitCode, snapshot.exitCode) || !Intrinsics.areEqual(this.workspaceId, snapshot.workspaceId) || !Intrinsics.areEqual(this.workspacePath, snapshot.workspacePath) || !Intrinsics.areEqual(this.logPath, snapshot.logPath) || !Intrinsics.areEqual(this.output, snapshot.output) || this.createdAtEpochMs != snapshot.createdAtEpochMs || this.updatedAtEpochMs != snapshot.updatedAtEpochMs || !Intrinsics.areEqual(this.message, snapshot.message) || !Intrinsics.areEqual(this.chatId, snapshot.chatId)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Fields are folded in declaration order through DataClassParts.stringHash, starting from
        // jobId.hashCode()*31.
        int hash = DataClassParts.stringHash(this.status, DataClassParts.stringHash(this.kind, this.jobId.hashCode() * 31, 31), 31);
        Integer exitCode = this.exitCode;
        // A null exitCode contributes 0. jobId and chatId are dereferenced directly, so those two
        // must be non-null even though equals accepts nulls.
        return this.chatId.hashCode() + DataClassParts.stringHash(this.message, (Long.hashCode(this.updatedAtEpochMs) + ((Long.hashCode(this.createdAtEpochMs) + DataClassParts.stringHash(this.output, DataClassParts.stringHash(this.logPath, DataClassParts.stringHash(this.workspacePath, DataClassParts.stringHash(this.workspaceId, (hash + (exitCode == null ? 0 : exitCode.hashCode())) * 31, 31), 31), 31), 31)) * 31)) * 31, 31);
    }

    public String toString() {
        // Prints every field in declaration order, and a null exitCode appears as the text null.
        StringBuilder builder = DataClassParts.builderOf("RunnerJobSnapshot(jobId=", this.jobId, ", kind=", this.kind, ", status=");
        builder.append(this.status);
        builder.append(", exitCode=");
        builder.append(this.exitCode);
        builder.append(", workspaceId=");
        DataClassParts.appendParts(builder, this.workspaceId, ", workspacePath=", this.workspacePath, ", logPath=");
        DataClassParts.appendParts(builder, this.logPath, ", output=", this.output, ", createdAtEpochMs=");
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
     * Constructor for callers without a chat. It passes "" as chatId, which keeps hashCode working
     * and makes toMap drop the key.
     */
    public RunnerJobSnapshot(String jobId, String kind, String status, Integer exitCode, String workspaceId, String workspacePath, String logPath, String output, long createdAtEpochMs, long updatedAtEpochMs, String message) {
        this(jobId, kind, status, exitCode, workspaceId, workspacePath, logPath, output, createdAtEpochMs, updatedAtEpochMs, message, "");
    }
}
