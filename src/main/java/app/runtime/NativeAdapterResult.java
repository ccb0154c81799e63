/*
 * Reports the outcome of a native adapter call: whether it was accepted, which NativeSurface
 * handled it, a message and a payload map. toMap gives callers a string-keyed view, and the other
 * methods follow the data-class pattern.
 */
package app.runtime;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NativeAdapterResult {
    public final boolean accepted;
    public final String message;
    public final Map payload;
    public final NativeSurface surface;

    public NativeAdapterResult(boolean accepted, NativeSurface surface, String message, Map payload) {
        this.accepted = accepted;
        this.surface = surface;
        this.message = message;
        this.payload = payload;
    }

    /**
     * The surface is written as its string value, not its constant name, so ShareTarget becomes
     * "share_target".
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.valueOf(this.accepted)), new Pair("surface", this.surface.value), new Pair("message", this.message), new Pair("payload", this.payload)});
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeAdapterResult)) {
            return false;
        }
        NativeAdapterResult result = (NativeAdapterResult) other;
        // surface is compared by identity, which is enough for enum constants.
        if (this.accepted != result.accepted || this.surface != result.surface || !Intrinsics.areEqual(this.message, result.message) || !Intrinsics.areEqual(this.payload, result.payload)) {
            return false;
        }
        return true;
    }

    /**
     * surface, message and payload are dereferenced, so all three must be non-null for hashing.
     */
    public int hashCode() {
        return this.payload.hashCode() + (this.message.hashCode() + (this.surface.hashCode() + (Boolean.hashCode(this.accepted) * 31)) * 31) * 31;
    }

    public String toString() {
        return "NativeAdapterResult(accepted=" + this.accepted + ", surface=" + this.surface + ", message=" + this.message + ", payload=" + this.payload + ")";
    }
}
