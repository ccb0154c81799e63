/*
 * Holds the outcome of one app-server call and turns it into a NativeAdapterResult for the
 * CodexAccount surface. toResult chooses the message from the success flag, copies the raw fields
 * into an ordered string map, and on success adds account and rate-limit values parsed from
 * rawJson. The remaining members give value semantics over the four fields.
 */
package app.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppServerResult {
    public final String error;
    public final String rawJson;
    public final String stderr;
    public final boolean success;

    public AppServerResult(String rawJson, String error, String stderr, boolean success) {
        this.success = success;
        this.rawJson = rawJson;
        this.error = error;
        this.stderr = stderr;
    }

    public final NativeAdapterResult toResult(String fallbackMessage, String errorMessage) {
        String error = this.error;
        boolean status = this.success;
        String message = fallbackMessage;
        // On failure fallbackMessage is ignored and the non-blank values of errorMessage and error
        // are joined with one space: "Sign-in failed" and "timeout" give "Sign-in failed timeout",
        // and two blank values give an empty message.
        if (!status) {
            Iterable<String> candidates = CollectionsKt.listOf(new String[]{errorMessage, error});
            ArrayList<String> nonBlank = new ArrayList<>();
            for (String candidate : candidates) {
                if (!StringsKt.isBlank(candidate)) {
                    nonBlank.add(candidate);
                }
            }
            message = String.join(" ", nonBlank);
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("rawJson", this.rawJson);
        params.put("success", String.valueOf(status));
        if (!StringsKt.isBlank(error)) {
            params.put("error", error);
        }
        String stderr = this.stderr;
        if (!StringsKt.isBlank(stderr)) {
            // Only the last 2000 characters of stderr are kept, so a 5000-character stderr keeps
            // characters 3000 to 4999.
            params.put("stderr", StringsKt.takeLast(stderr, 2000));
        }
        // Parse failures are handed to ResultKt.createFailure and otherwise dropped, so params
        // keep the keys added before the failure and status stays true.
        if (status) {
            try {
                JSONObject json = new JSONObject(this.rawJson);
                JSONObject account = json.optJSONObject("account");
                if (account != null) {
                    params.put("connected", "true");
                    params.put("authMode", account.optString("type", ""));
                    params.put("planType", account.optString("planType", ""));
                    params.put("email", account.optString("email", ""));
                }
                // When a rateLimits object exists, the reads below use it, otherwise the top
                // level. The planType put here replaces the one taken from account, even with an
                // empty string.
                JSONObject rateLimits = json.optJSONObject("rateLimits");
                if (rateLimits != null) {
                    json = rateLimits;
                }
                params.put("limitId", json.optString("limitId", ""));
                params.put("limitName", json.optString("limitName", ""));
                params.put("planType", json.optString("planType", ""));
                JSONObject primary = json.optJSONObject("primary");
                if (primary != null) {
                    // optString renders numbers as text, so a usedPercent of 42 is stored as "42".
                    params.put("primaryUsedPercent", primary.optString("usedPercent", ""));
                    params.put("primaryWindowDurationMins", primary.optString("windowDurationMins", ""));
                    params.put("primaryResetsAt", primary.optString("resetsAt", ""));
                }
            } catch (Throwable parseError) {
                ResultKt.createFailure(parseError);
            }
        }
        return new NativeAdapterResult(status, NativeSurface.CodexAccount, message, params);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AppServerResult)) {
                return false;
            }
            AppServerResult other = (AppServerResult) obj;
            if (this.success == other.success && Intrinsics.areEqual(this.rawJson, other.rawJson)
                    && Intrinsics.areEqual(this.error, other.error) && Intrinsics.areEqual(this.stderr, other.stderr)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.stderr.hashCode() + DataClassParts.stringHash(this.error, DataClassParts.stringHash(this.rawJson, Boolean.hashCode(this.success) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "CodexAppServerResult(success=" + this.success + ", rawJson=" + this.rawJson + ", error=" + this.error + ", stderr=" + this.stderr + ")";
    }

    /**
     * Bit 4 of defaultMask replaces error with an empty string and bit 8 does the same for stderr,
     * ignoring the passed values; a mask of 12 blanks both. Unlike the primary constructor,
     * success comes first here.
     */
    public AppServerResult(boolean success, String rawJson, String error, String stderr, int defaultMask) {
        this(rawJson, (defaultMask & 4) != 0 ? "" : error, (defaultMask & 8) != 0 ? "" : stderr, success);
    }
}
