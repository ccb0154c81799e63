package app.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import support.Closeables;

/**
 * Outcome of an app-server call: its raw JSON output, error text, stderr and success flag.
 */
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

    /**
     * On failure the message is errorMessage and error, with blanks dropped and the rest joined by
     * a space. On success it is fallbackMessage.
     */
    public final NativeAdapterResult toResult(String fallbackMessage, String errorMessage) {
        String normalizedError = this.error;
        boolean status = this.success;
        String message = fallbackMessage;
        if (!status) {
            Iterable candidates = CollectionsKt.listOf(new String[]{errorMessage, normalizedError});
            ArrayList<String> nonBlank = new ArrayList<>();
            for (Object candidate : candidates) {
                if (!StringsKt.isBlank((String) candidate)) {
                    nonBlank.add((String) candidate);
                }
            }
            message = String.join(" ", nonBlank);
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("rawJson", this.rawJson);
        params.put("success", String.valueOf(status));
        if (!StringsKt.isBlank(normalizedError)) {
            params.put("error", normalizedError);
        }
        String properties = this.stderr;
        if (!StringsKt.isBlank(properties)) {
            // Only the last 2000 characters of stderr are kept.
            params.put("stderr", StringsKt.takeLast(properties, 2000));
        }
        if (status) {
            try {
                JSONObject object = new JSONObject(this.rawJson);
                JSONObject object2 = object.optJSONObject("account");
                if (object2 != null) {
                    params.put("connected", "true");
                    String optString = object2.optString("type", "");
                    params.put("authMode", optString);
                    String optString2 = object2.optString("planType", "");
                    params.put("planType", optString2);
                    String optString3 = object2.optString("email", "");
                    params.put("email", optString3);
                }
                // Rate-limit fields come from "rateLimits" when present, otherwise from the
                // top-level object. Missing fields become "". Its planType is put after the
                // account's.
                JSONObject object3 = object.optJSONObject("rateLimits");
                if (object3 != null) {
                    object = object3;
                }
                String optString4 = object.optString("limitId", "");
                params.put("limitId", optString4);
                String optString5 = object.optString("limitName", "");
                params.put("limitName", optString5);
                String optString6 = object.optString("planType", "");
                params.put("planType", optString6);
                JSONObject jsonObject = object.optJSONObject("primary");
                if (jsonObject != null) {
                    String optString7 = jsonObject.optString("usedPercent", "");
                    params.put("primaryUsedPercent", optString7);
                    String optString8 = jsonObject.optString("windowDurationMins", "");
                    params.put("primaryWindowDurationMins", optString8);
                    String optString9 = jsonObject.optString("resetsAt", "");
                    params.put("primaryResetsAt", optString9);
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
        return this.stderr.hashCode() + Closeables.stringHash(this.error, Closeables.stringHash(this.rawJson, Boolean.hashCode(this.success) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "CodexAppServerResult(success=" + this.success + ", rawJson=" + this.rawJson + ", error=" + this.error + ", stderr=" + this.stderr + ")";
    }

    /**
     * Mask bit 4 replaces error with "" and bit 8 replaces stderr with "".
     */
    public AppServerResult(boolean success, String rawJson, String error, String stderr, int defaultMask) {
        this(rawJson, (defaultMask & 4) != 0 ? "" : error, (defaultMask & 8) != 0 ? "" : stderr, success);
    }
}
