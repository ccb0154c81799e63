/*
 * Starts MainActivity under Robolectric before each test and takes it down after it. In between,
 * the tests send method calls over the app-update channel and the garsatix/native_adapters channel
 * through ChannelExample.send and check the replies as maps. A known method answers with fields
 * such as accepted, surface, payload or error. An unknown method gets the bare string
 * notImplemented on the app-update channel, but an error map on the native channel.
 */
package ai.garsatix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ChannelExample;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1, J2, J13, J17: both channels answer once MainActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private static final String NATIVE = "garsatix/native_adapters";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume, so whatever MainActivity sets
     * up on start exists before a test sends anything.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Pausing and stopping before destroy walks the lifecycle back in order, so each test ends
        // with a destroyed activity.
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String channel, String method, Map<String, Object> args) {
        // The unchecked cast only holds for map replies, which is why the notImplemented check
        // calls ChannelExample.send directly.
        return (Map<String, Object>) ChannelExample.send(activity, channel, method, args, null, null, 20000);
    }

    @Test
    public void appUpdateChannelAnswersVersionAndRefusesUnknownMethods() {
        Map<String, Object> version = call(MainActivity.APP_UPDATE_CHANNEL, "getAppVersion", null);
        assertEquals("ai.garsatix.mobile", version.get("packageName"));
        assertEquals("1.0.0", version.get("versionName"));
        // Comparing through Number.longValue passes whether the reply carries the code as an
        // Integer or a Long.
        assertEquals(1L, ((Number) version.get("versionCode")).longValue());
        assertEquals("notImplemented",
                ChannelExample.send(activity, MainActivity.APP_UPDATE_CHANNEL, "nope", null, null, null, 20000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nativeAdaptersAnswerStorageShortcutsAndSharedContent() {
        Map<String, Object> storage = call(NATIVE, "getAppStoragePath", new HashMap<>());
        assertEquals(true, storage.get("accepted"));
        Map<String, Object> payload = (Map<String, Object>) storage.get("payload");
        // The path is the app's files directory plus "/mobile_agent".
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/mobile_agent", payload.get("path"));

        Map<String, Object> args = new HashMap<>();
        args.put("taskId", "t-7");
        // The same args map with taskId t-7 serves both performShortcut and openAgentTask.
        Map<String, Object> shortcut = call(NATIVE, "performShortcut", args);
        assertEquals("shortcut", shortcut.get("surface"));
        assertEquals("ai.garsatix.action.START_TASK", ((Map<String, Object>) shortcut.get("payload")).get("action"));
        Map<String, Object> open = call(NATIVE, "openAgentTask", args);
        assertEquals("t-7", ((Map<String, Object>) open.get("payload")).get("taskId"));

        Map<String, Object> share = new HashMap<>();
        share.put("text", "hello");
        share.put("uriStrings", java.util.Arrays.asList("content://a/1", "content://a/2"));
        share.put("mimeType", "image/*");
        Map<String, Object> shared = (Map<String, Object>) call(NATIVE, "ingestSharedContent", share).get("payload");
        // Counts and flags come back as strings: two uriStrings give "2", not the number 2.
        assertEquals("true", shared.get("hasText"));
        assertEquals("2", shared.get("uriCount"));

        // An unknown native method does not throw. It answers with an error map whose message
        // names the method.
        Map<String, Object> unknown = call(NATIVE, "nope", new HashMap<>());
        Map<String, Object> error = (Map<String, Object>) unknown.get("error");
        assertEquals("native_adapter_error", error.get("code"));
        assertTrue(((String) error.get("message")).contains("nope"));
    }
}
