/*
 * Holds the result of looking up the newest versions of two agent runtimes: each version string, a
 * success flag and a log text. Instances never change. The static copy helper builds a new
 * instance with a replaced log, and equality, hashing and the text form all cover the same four
 * fields.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class AgentRuntimeLatestVersions {
    public final String codex;
    public final String opencode;
    public final boolean ok;
    public final String log;

    /**
     * Takes log before ok, unlike the field order, so argument positions must not be inferred from
     * the fields; a null string throws before any field is assigned.
     */
    public AgentRuntimeLatestVersions(String codex, String opencode, String log, boolean ok) {
        Intrinsics.checkNotNullParameter(codex, "codex");
        Intrinsics.checkNotNullParameter(opencode, "opencode");
        Intrinsics.checkNotNullParameter(log, "log");
        this.codex = codex;
        this.opencode = opencode;
        this.ok = ok;
        this.log = log;
    }

    /**
     * Keeps codex and opencode and replaces log. ok is copied only when bit 4 of mask is set;
     * otherwise it becomes false. Example: mask = 4 keeps ok, while mask = 0 clears it.
     */
    public static AgentRuntimeLatestVersions copy(AgentRuntimeLatestVersions agentRuntimeLatestVersions, String log, int mask) {
        String codex = agentRuntimeLatestVersions.codex;
        String opencode = agentRuntimeLatestVersions.opencode;
        boolean ok = false;
        if ((mask & 4) != 0) {
            ok = agentRuntimeLatestVersions.ok;
        }
        // The copied version strings are checked again along with the new log, so a null log
        // throws here.
        Intrinsics.checkNotNullParameter(codex, "codex");
        Intrinsics.checkNotNullParameter(opencode, "opencode");
        Intrinsics.checkNotNullParameter(log, "log");
        return new AgentRuntimeLatestVersions(codex, opencode, log, ok);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentRuntimeLatestVersions)) {
            return false;
        }
        AgentRuntimeLatestVersions agentRuntimeLatestVersions = (AgentRuntimeLatestVersions) obj;
        if (!Intrinsics.areEqual(this.codex, agentRuntimeLatestVersions.codex)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.opencode, agentRuntimeLatestVersions.opencode)) {
            return false;
        }
        if (this.ok != agentRuntimeLatestVersions.ok) {
            return false;
        }
        return Intrinsics.areEqual(this.log, agentRuntimeLatestVersions.log);
    }

    public int hashCode() {
        // Folds codex, opencode and ok in that order with multiplier 31 and adds log last. These
        // are the same fields equals compares, so equal instances hash alike.
        return this.log.hashCode() + DataClassParts.booleanHash(this.ok, DataClassParts.stringHash(this.opencode, this.codex.hashCode() * 31, 31), 31);
    }

    public String toString() {
        return DataClassParts.builderOf("AgentRuntimeLatestVersions(codex=", this.codex, ", opencode=", this.opencode, ", ok=").append(this.ok).append(", log=").append(this.log).append(")").toString();
    }
}
