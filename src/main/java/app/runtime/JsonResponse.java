/*
 * Pairs a numeric status code with a JSON body as an immutable value, with hand-written data-class
 * equality, hashing and text form.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class JsonResponse {
    public final JSONObject body;
    public final int statusCode;

    public JsonResponse(int statusCode, JSONObject body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JsonResponse)) {
            return false;
        }
        JsonResponse response = (JsonResponse) other;
        if (this.statusCode != response.statusCode || !Intrinsics.areEqual(this.body, response.body)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The body is dereferenced, so it must be non-null. Equality delegates to the body's own
        // equals through Intrinsics.areEqual.
        return this.body.hashCode() + (Integer.hashCode(this.statusCode) * 31);
    }

    public String toString() {
        return "JsonResponse(statusCode=" + this.statusCode + ", body=" + this.body + ")";
    }
}
