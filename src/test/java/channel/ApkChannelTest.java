/*
 * Exercises the app_update channel of MainActivity: reporting package and version, enqueueing APK
 * downloads with the system DownloadManager and reading their state, and installing a downloaded
 * APK. Robolectric shadows of the download service and package manager let tests set a request's
 * status and sizes directly and read the intents the activity started. Downloads land in a
 * garsatix-updates folder under the app's external Download files directory. Failures come back as
 * channel error envelopes with codes such as bad_args or install_failed.
 */
package channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garsatix.mobile.MainActivity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import testsupport.ChannelHarness;
import testsupport.ChannelHarness.Reply;

@RunWith(RobolectricTestRunner.class)
public class ApkChannelTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Reply call(String method, Map<String, Object> arguments) {
        return ChannelHarness.call(activity, "garsatix/app_update", method, arguments);
    }

    private Map<String, Object> download(String name) {
        // The shadow DownloadManager only records the request, so nothing is fetched from the
        // local URL.
        return call("startApkDownload", Map.of("url", "http://127.0.0.1:18080/" + name, "fileName", name)).map();
    }

    @Test
    public void getAppVersion() {
        Map<String, Object> version = call("getAppVersion", null).map();
        assertEquals("ai.garsatix.mobile", version.get("packageName"));
        assertEquals("1.0.0", version.get("versionName"));
        assertEquals(1L, ((Number) version.get("versionCode")).longValue());
        assertEquals("fa2ccd554a9e277384484191dada8afab15c702e", version.get("gitCommit"));
    }

    @Test
    public void downloadsAreEnqueuedAndQueried() {
        Map<String, Object> first = download("a.apk");
        Map<String, Object> second = download("b.apk");
        // Each enqueue returns its own id, and the path is the file name joined to the updates
        // folder.
        assertNotEquals(first.get("id"), second.get("id"));
        String dir = new File(activity.getExternalFilesDir("Download"), "garsatix-updates").getPath();
        assertEquals(dir + "/a.apk", first.get("path"));
        assertEquals(dir + "/b.apk", second.get("path"));

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Finds the recorded request by the id the channel returned and marks it finished with
        // 2048 of 2048 bytes, so the query has a completed row to map.
        DownloadManager.Request request = shadowOf(manager).getRequest(((Number) first.get("id")).longValue());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request).setTotalSize(2048);
        shadowOf(request).setBytesSoFar(2048);
        shadowOf(shadowOf(manager).getRequest(((Number) second.get("id")).longValue()))
                .setStatus(DownloadManager.STATUS_RUNNING);

        Map<String, Object> done = call("queryApkDownload", Map.of("id", first.get("id"))).map();
        assertEquals("successful", done.get("status"));
        assertEquals(2048L, ((Number) done.get("totalBytes")).longValue());
        assertEquals(first.get("path"), done.get("path"));
        assertEquals("running", call("queryApkDownload", Map.of("id", second.get("id"))).map().get("status"));
        // An id the manager never issued yields a map holding only status missing, not an error.
        assertEquals(Map.of("status", "missing"), call("queryApkDownload", Map.of("id", 987654)).map());
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensInstaller() throws Exception {
        String path = (String) download("a.apk").get("path");
        // installApk refuses a path that does not exist (see errorReplies), so a two-byte file is
        // written first.
        Files.write(new File(path).toPath(), new byte[]{'P', 'K'});

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without permission to request installs, the call opens this package's unknown-sources
        // settings screen and does not start the installer.
        assertEquals(Map.of("openedSettings", true), call("installApk", Map.of("path", path)).map());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ai.garsatix.mobile", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Map.of("openedInstaller", true), call("installApk", Map.of("path", path)).map());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider under garsatix_updates,
        // not a file path, with read permission granted on the intent.
        assertEquals("content://ai.garsatix.mobile.fileprovider/garsatix_updates/a.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void errorReplies() {
        // Granting install permission first lets installApk reach the file-existence check instead
        // of opening settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String missing = activity.getExternalFilesDir("Download") + "/garsatix-updates/none.apk";
        Reply install = call("installApk", Map.of("path", missing));
        assertEquals("install_failed", install.errorCode);
        assertEquals("APK file does not exist: " + missing, install.errorMessage);
        // A missing url and a path of only spaces both come back as bad_args.
        assertEquals("bad_args", call("startApkDownload", Map.of("fileName", "a.apk")).errorCode);
        assertEquals("bad_args", call("installApk", Map.of("path", " ")).errorCode);
        // DownloadManager itself refuses a URL that is not HTTP(S)
        assertEquals("download_start_failed",
                call("startApkDownload", Map.of("url", "ftp://127.0.0.1/a.apk")).errorCode);

        // A DownloadManager whose query throws is set as the context's download service, so the
        // failed-query reply can be seen to carry the exception text.
        DownloadManager failing = new DownloadManager(activity) {
            @Override
            public Cursor query(Query query) {
                throw new IllegalStateException("download provider is gone");
            }
        };
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext()))
                .setSystemService(Context.DOWNLOAD_SERVICE, failing);
        Reply query = call("queryApkDownload", Map.of("id", 1));
        assertEquals("download_query_failed", query.errorCode);
        assertEquals("download provider is gone", query.errorMessage);
    }
}
