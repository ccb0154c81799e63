/*
 * Pairs an authorization code with its code verifier as an immutable value, with hand-written
 * data-class equality, hashing and text form.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceAuthorizationCode {
    public final String authorizationCode;
    public final String codeVerifier;

    public DeviceAuthorizationCode(String authorizationCode, String codeVerifier) {
        this.authorizationCode = authorizationCode;
        this.codeVerifier = codeVerifier;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceAuthorizationCode)) {
            return false;
        }
        DeviceAuthorizationCode code = (DeviceAuthorizationCode) other;
        if (!Intrinsics.areEqual(this.authorizationCode, code.authorizationCode) || !Intrinsics.areEqual(this.codeVerifier, code.codeVerifier)) {
            return false;
        }
        return true;
    }

    /**
     * Both fields are dereferenced here, so hashing needs them non-null even though equals
     * tolerates nulls through Intrinsics.areEqual.
     */
    public int hashCode() {
        return this.codeVerifier.hashCode() + (this.authorizationCode.hashCode() * 31);
    }

    /**
     * Both values appear verbatim in the text, so anything that logs this object writes the
     * verifier too.
     */
    public String toString() {
        return "DeviceAuthorizationCode(authorizationCode=" + this.authorizationCode + ", codeVerifier=" + this.codeVerifier + ")";
    }
}
