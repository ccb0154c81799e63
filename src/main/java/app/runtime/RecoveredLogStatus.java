/*
 * Immutable pair of a job status and a message, compared and hashed by both.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveredLogStatus {
    public final String status;
    public final String message;

    /**
     * Neither argument is null-checked, and hashCode calls hashCode on both fields, so a null in
     * either makes hashCode throw NullPointerException.
     */
    public RecoveredLogStatus(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecoveredLogStatus)) {
            return false;
        }
        RecoveredLogStatus recoveredLogStatus = (RecoveredLogStatus) other;
        if (!Intrinsics.areEqual(this.status, recoveredLogStatus.status)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, recoveredLogStatus.message);
    }

    public int hashCode() {
        // Example: status hash s and message hash m give s * 31 + m.
        return this.message.hashCode() + (this.status.hashCode() * 31);
    }

    public String toString() {
        return "RecoveredLogStatus(status=" + this.status + ", message=" + this.message + ")";
    }
}
