/*
 * Immutable pair of a process exit code and its captured output, equal only when both match.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class CommandResult {
    public final int exitCode;
    public final String output;

    /**
     * Output comes first in the arguments though exitCode is the first field; a null output
     * throws.
     */
    public CommandResult(String output, int exitCode) {
        Intrinsics.checkNotNullParameter(output, "output");
        this.exitCode = exitCode;
        this.output = output;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommandResult)) {
            return false;
        }
        CommandResult commandResult = (CommandResult) other;
        if (this.exitCode != commandResult.exitCode) {
            return false;
        }
        return Intrinsics.areEqual(this.output, commandResult.output);
    }

    public int hashCode() {
        // Example: exit code 0 contributes 0 * 31, so the hash equals the output's own hash.
        return this.output.hashCode() + (Integer.hashCode(this.exitCode) * 31);
    }

    public String toString() {
        return "CommandResult(exitCode=" + this.exitCode + ", output=" + this.output + ")";
    }
}
