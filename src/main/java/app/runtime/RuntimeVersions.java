/*
 * Immutable report of tool versions (git, node, npm, python and two agent runtimes) with an
 * overall success flag and a log. Equality, hashing and the text form all cover the eight fields
 * in declaration order. The second constructor derives its defaults from a bitmask and delegates
 * to the first.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeVersions {
    public final String git;
    public final String node;
    public final String npm;
    public final String python;
    public final String codex;
    public final String opencode;
    public final boolean ok;
    public final String log;

    /**
     * Only node, npm, codex, opencode and log are null-checked, so git and python alone may be
     * null.
     */
    public RuntimeVersions(String git, String node, String npm, String python, String codex, String opencode, boolean ok, String log) {
        Intrinsics.checkNotNullParameter(node, "node");
        Intrinsics.checkNotNullParameter(npm, "npm");
        Intrinsics.checkNotNullParameter(codex, "codex");
        Intrinsics.checkNotNullParameter(opencode, "opencode");
        Intrinsics.checkNotNullParameter(log, "log");
        this.git = git;
        this.node = node;
        this.npm = npm;
        this.python = python;
        this.codex = codex;
        this.opencode = opencode;
        // ok is stored as given; only the mask constructor can force it to false.
        this.ok = ok;
        this.log = log;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeVersions)) {
            return false;
        }
        RuntimeVersions runtimeVersions = (RuntimeVersions) obj;
        if (!Intrinsics.areEqual(this.git, runtimeVersions.git)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.node, runtimeVersions.node)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.npm, runtimeVersions.npm)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.python, runtimeVersions.python)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.codex, runtimeVersions.codex)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.opencode, runtimeVersions.opencode)) {
            return false;
        }
        if (this.ok != runtimeVersions.ok) {
            return false;
        }
        return Intrinsics.areEqual(this.log, runtimeVersions.log);
    }

    public int hashCode() {
        // Starts from git.hashCode(), so a report built with a null git throws
        // NullPointerException here although the constructor accepted it.
        return this.log.hashCode() + DataClassParts.booleanHash(this.ok, DataClassParts.stringHash(this.opencode, DataClassParts.stringHash(this.codex, DataClassParts.stringHash(this.python, DataClassParts.stringHash(this.npm, DataClassParts.stringHash(this.node, this.git.hashCode() * 31, 31), 31), 31), 31), 31), 31);
    }

    public String toString() {
        // Labels and values alternate, with ok and log appended last.
        StringBuilder builder = DataClassParts.builderOf("RuntimeVersions(git=", this.git, ", node=", this.node, ", npm=");
        DataClassParts.appendParts(builder, this.npm, ", python=", this.python, ", codex=");
        DataClassParts.appendParts(builder, this.codex, ", opencode=", this.opencode, ", ok=");
        builder.append(this.ok);
        builder.append(", log=");
        builder.append(this.log);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Defaults constructor; git and python are always empty. Bits 2, 4, 16, 32 and 128 replace
     * node, npm, codex, opencode and log with empty strings, and bit 64 forces ok to false. Bits 1
     * and 8 have no effect. Example: mask = 192 keeps the versions, sets ok to false and clears log.
     */
    public RuntimeVersions(String node, String npm, String codex, String opencode, boolean ok, String log, int mask) {
        // Bit values double along the full constructor's argument order, from 1 for git through
        // 128 for log, which is why node is 2 and opencode 32. Example: mask = 48 keeps node and
        // npm, empties codex and opencode, and passes ok and log through.
        this("", (mask & 2) != 0 ? "" : node, (mask & 4) != 0 ? "" : npm, "", (mask & 16) != 0 ? "" : codex, (mask & 32) != 0 ? "" : opencode, (mask & 64) != 0 ? false : ok, (mask & 128) != 0 ? "" : log);
    }
}
