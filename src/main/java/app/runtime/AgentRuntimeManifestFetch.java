/*
 * Immutable outcome of fetching a runtime manifest: a success flag, the version string found and a
 * log text, compared and hashed by all three.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class AgentRuntimeManifestFetch {
    public final boolean ok;
    public final String version;
    public final String log;

    /**
     * Arguments run version, log, ok while ok is the first field; a null version or log throws
     * before anything is assigned.
     */
    public AgentRuntimeManifestFetch(String version, String log, boolean ok) {
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(log, "log");
        this.ok = ok;
        this.version = version;
        this.log = log;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentRuntimeManifestFetch)) {
            return false;
        }
        AgentRuntimeManifestFetch agentRuntimeManifestFetch = (AgentRuntimeManifestFetch) obj;
        if (this.ok != agentRuntimeManifestFetch.ok) {
            return false;
        }
        if (!Intrinsics.areEqual(this.version, agentRuntimeManifestFetch.version)) {
            return false;
        }
        return Intrinsics.areEqual(this.log, agentRuntimeManifestFetch.log);
    }

    public int hashCode() {
        // Begins with ok's hash times 31, folds in version, then adds log, matching the fields
        // equals checks.
        return this.log.hashCode() + DataClassParts.stringHash(this.version, Boolean.hashCode(this.ok) * 31, 31);
    }

    public String toString() {
        return "AgentRuntimeManifestFetch(ok=" + this.ok + ", version=" + this.version + ", log=" + this.log + ")";
    }
}
