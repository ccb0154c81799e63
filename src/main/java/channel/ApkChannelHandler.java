package channel;

import A0.v_2;

import kotlin.jvm.internal.Intrinsics;

import Y.e_2;

import ai.garsatix.mobile.MainActivity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import h0.x_2;

import org.json.JSONException;
import org.json.JSONObject;

import s0.c_2;
import s0.k_2;

import z0.b_2;

/**
 * One class serves two roles. As a method-call handler, target is the MainActivity. As a reply
 * callback, target is another ApkChannelHandler that wraps an x_2.
 */
public final class ApkChannelHandler implements k_2, c_2 {
    public final Object target;

    public ApkChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void c(e_2 call, r0.k_2 result) throws PackageManager.NameNotFoundException {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = (String) call.d;
        if (method == null) {
            result.b();
            return;
        }
        // Cases are picked by hashCode and confirmed with equals. A name that matches no case ends
        // in result.b().
        switch (method.hashCode()) {
            case -1740796708:
                if (!method.equals("queryApkDownload")) {
                    break;
                } else {
                    // Any numeric argument is accepted and narrowed with longValue, and a missing
                    // id is rejected with bad_args.
                    Number id = (Number) call.u("id");
                    Long l = null;
                    if (id != null) {
                        l = id.longValue();
                    }
                    if (l == null) {
                        result.a("bad_args", "Download id is required", null);
                        return;
                    } else {
                        try {
                            result.d(((MainActivity) this.target).queryDownload(l));
                            return;
                        } catch (Exception e) {
                            result.a("download_query_failed", e.getMessage(), null);
                            return;
                        }
                    }
                }
            case 900412033:
                if (!method.equals("installApk")) {
                    break;
                } else {
                    String path = (String) call.u("path");
                    // A null path, or one for which e_2.T holds, is rejected before MainActivity
                    // is called.
                    if (path == null || P0.e_2.T(path)) {
                        result.a("bad_args", "APK path is required", null);
                        return;
                    }
                    try {
                        result.d(((MainActivity) this.target).installApk(path));
                        return;
                    } catch (Exception e2) {
                        result.a("install_failed", e2.getMessage(), null);
                        return;
                    }
                }
            case 1186364269:
                if (method.equals("getAppVersion")) {
                    // This looks up the app's own package. The checked exception is declared on
                    // the method rather than caught.
                    PackageInfo info = ((MainActivity) this.target).getPackageManager().getPackageInfo(((MainActivity) this.target).getPackageName(), 0);
                    long LONG_NULL;
                    // getLongVersionCode exists only from API 28, so older versions read the int
                    // versionCode.
                    if (Build.VERSION.SDK_INT >= 28) {
                        LONG_NULL = info.getLongVersionCode();
                    } else {
                        LONG_NULL = info.versionCode;
                    }
                    result.d(v_2.I(new b_2[] {
                            new b_2("packageName", ((MainActivity) this.target).getPackageName()),
                            new b_2("versionName", info.versionName == null ? "" : info.versionName),
                            new b_2("versionCode", LONG_NULL),
                            new b_2("gitCommit", "fa2ccd554a9e277384484191dada8afab15c702e"),
                            new b_2("sourceEpochSeconds", 1782549776L)}));
                    return;
                }
                break;
            case 1402371330:
                if (method.equals("startApkDownload")) {
                    String url = (String) call.u("url");
                    String fileName = (String) call.u("fileName");
                    // fileName is optional and falls back to a fixed name, but the url is
                    // required.
                    if (fileName == null) {
                        fileName = "app-update.apk";
                    }
                    if (url == null || P0.e_2.T(url)) {
                        result.a("bad_args", "APK URL is required", null);
                        return;
                    } else {
                        try {
                            result.d(((MainActivity) this.target).enqueueDownload(url, fileName));
                            return;
                        } catch (Exception e3) {
                            result.a("download_start_failed", e3.getMessage(), null);
                            return;
                        }
                    }
                }
                break;
        }
        result.b();
    }

    @Override
    public void a(Object handled) {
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
        ((x_2) ((ApkChannelHandler) this.target).target).a(wasHandled);
    }
}
