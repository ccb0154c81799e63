package app.runtime;

import java.util.Map;

/**
 * Outcome of a native adapter call, tagged with the surface that handled it.
 */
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

    public final Map toMap() {
        // Emits the surface's wire value, not the enum name, e.g. ShareTarget gives
        // "share_target".
        return A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.valueOf(this.accepted)), new z0.b_2("surface", this.surface.value), new z0.b_2("message", this.message), new z0.b_2("payload", this.payload)});
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeAdapterResult)) {
            return false;
        }
        NativeAdapterResult result = (NativeAdapterResult) other;
        // Enum constants are singletons, so identity comparison of surface is exact.
        if (this.accepted != result.accepted || this.surface != result.surface || !L0.g_2.a(this.message, result.message) || !L0.g_2.a(this.payload, result.payload)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // payload and surface must be non-null, or hashCode throws.
        return this.payload.hashCode() + I0.a_2.f(this.message, (this.surface.hashCode() + (Boolean.hashCode(this.accepted) * 31)) * 31, 31);
    }

    public String toString() {
        return "NativeAdapterResult(accepted=" + this.accepted + ", surface=" + this.surface + ", message=" + this.message + ", payload=" + this.payload + ")";
    }
}
