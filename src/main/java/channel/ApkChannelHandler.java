package channel;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.flutter.plugin.common.MethodCall;

import ai.garsatix.mobile.MainActivity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.android.KeyboardManager;

import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

/**
 * One class serves two roles. As a method-call handler, target is the MainActivity. As a reply
 * callback, target is another ApkChannelHandler that wraps a
 * KeyboardManager.Responder.OnKeyEventHandledCallback.
 */
public final class ApkChannelHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Object> {
    public final Object target;

    public ApkChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        // Cases are picked by hashCode and confirmed with equals. A name that matches no case ends
        // in result.notImplemented().
        switch (method.hashCode()) {
            case -1740796708:
                if (!method.equals("queryApkDownload")) {
                    break;
                } else {
                    // Any numeric argument is accepted and narrowed with longValue, and a missing
                    // id is rejected with bad_args.
                    Number id = (Number) call.argument("id");
                    Long downloadId = null;
                    if (id != null) {
                        downloadId = id.longValue();
                    }
                    if (downloadId == null) {
                        result.error("bad_args", "Download id is required", null);
                        return;
                    } else {
                        try {
                            result.success(((MainActivity) this.target).queryDownload(downloadId));
                            return;
                        } catch (Exception e) {
                            result.error("download_query_failed", e.getMessage(), null);
                            return;
                        }
                    }
                }
            case 900412033:
                if (!method.equals("installApk")) {
                    break;
                } else {
                    String path = (String) call.argument("path");
                    // A null or blank path is rejected before MainActivity
                    // is called.
                    if (path == null || StringsKt.isBlank(path)) {
                        result.error("bad_args", "APK path is required", null);
                        return;
                    }
                    try {
                        result.success(((MainActivity) this.target).installApk(path));
                        return;
                    } catch (Exception e) {
                        result.error("install_failed", e.getMessage(), null);
                        return;
                    }
                }
            case 1186364269:
                if (method.equals("getAppVersion")) {
                    // This looks up the app's own package. The checked exception cannot happen for
                    // it and is rethrown unchecked, so the channel reports it as an error.
                    PackageInfo info;
                    try {
                    info = ((MainActivity) this.target).getPackageManager().getPackageInfo(((MainActivity) this.target).getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    long versionCode;
                    // getLongVersionCode exists only from API 28, so older versions read the int
                    // versionCode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = info.getLongVersionCode();
                    } else {
                        versionCode = info.versionCode;
                    }
                    result.success(MapsKt.mapOf(new Pair[] {
                            new Pair("packageName", ((MainActivity) this.target).getPackageName()),
                            new Pair("versionName", info.versionName == null ? "" : info.versionName),
                            new Pair("versionCode", versionCode),
                            new Pair("gitCommit", "fa2ccd554a9e277384484191dada8afab15c702e"),
                            new Pair("sourceEpochSeconds", 1782549776L)}));
                    return;
                }
                break;
            case 1402371330:
                if (method.equals("startApkDownload")) {
                    String url = (String) call.argument("url");
                    String fileName = (String) call.argument("fileName");
                    // fileName is optional and falls back to a fixed name, but the url is
                    // required.
                    if (fileName == null) {
                        fileName = "app-update.apk";
                    }
                    if (url == null || StringsKt.isBlank(url)) {
                        result.error("bad_args", "APK URL is required", null);
                        return;
                    } else {
                        try {
                            result.success(((MainActivity) this.target).enqueueDownload(url, fileName));
                            return;
                        } catch (Exception e) {
                            result.error("download_start_failed", e.getMessage(), null);
                            return;
                        }
                    }
                }
                break;
        }
        result.notImplemented();
    }

    @Override
    public void reply(Object handled) {
        boolean wasHandled = false;
        // wasHandled stays false when the reply is null or its JSON cannot be read. The wrapped
        // callback is invoked in every case.
        if (handled != null) {
            try {
                wasHandled = ((JSONObject) handled).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        // The target is another handler that wraps the key event response callback.
        ((KeyboardManager.Responder.OnKeyEventHandledCallback) ((ApkChannelHandler) this.target).target).onKeyEventHandled(wasHandled);
    }
}
