/*
 * Holds one shortcut action request as an immutable value: an action name plus an optional task id
 * and prompt. Equality, hashing and the text form are written by hand in the data-class pattern.
 * Each of them treats the metadata as an empty map, so two requests that differ only in metadata
 * compare equal.
 */
package app.runtime;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AgentShortcutRequest {
    public final String action;
    public final String prompt;
    public final String taskId;

    // The metadata is not stored; the empty map stands in for it everywhere.
    public AgentShortcutRequest(String action, String taskId, String prompt, Map metadata) {
        this.action = action;
        this.taskId = taskId;
        this.prompt = prompt;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AgentShortcutRequest)) {
            return false;
        }
        AgentShortcutRequest request = (AgentShortcutRequest) other;
        // The last term compares MapsKt.emptyMap with itself, so only action, taskId and prompt decide
        // equality.
        if (!this.action.equals(request.action) || !Intrinsics.areEqual(this.taskId, request.taskId) || !Intrinsics.areEqual(this.prompt, request.prompt) || !MapsKt.emptyMap().equals(MapsKt.emptyMap())) {
            return false;
        }
        return true;
    }

    /**
     * action is dereferenced here and in equals, so it must be non-null, while a null taskId or
     * prompt hashes as 0. With both null the result is ((action.hashCode()*31)*31)*31. The closing
     * multiplication leaves room for the metadata term, which adds nothing because an empty map
     * hashes to 0.
     */
    public int hashCode() {
        int actionHash = this.action.hashCode() * 31;
        String taskId = this.taskId;
        int promptHash = 0;
        int taskHash = (actionHash + (taskId == null ? 0 : taskId.hashCode())) * 31;
        String prompt = this.prompt;
        if (prompt != null) {
            promptHash = prompt.hashCode();
        }
        return (taskHash + promptHash) * 31;
    }

    public String toString() {
        StringBuilder builder = DataClassParts.builderOf("AgentShortcutRequest(action=", this.action, ", taskId=", this.taskId, ", prompt=");
        builder.append(this.prompt);
        builder.append(", metadata=");
        builder.append(MapsKt.emptyMap());
        builder.append(")");
        return builder.toString();
    }
}
