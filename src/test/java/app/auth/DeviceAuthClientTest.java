/*
 * Drives a device-code sign-in end to end. A Python sign-in server is started once per class on a
 * free port. Each test starts a codex_login job through the method channel, polls the job output
 * for the user code, then approves or denies that code over HTTP on the server's device endpoint.
 * The job is followed with getRunnerJob until it leaves queued or running. The tests then check
 * the final status and message, the auth.json written under the activity's files directory, and
 * the account status the channel reports.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.garsatix.mobile.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness;
import testsupport.RuntimeRepoServer;

/** J23: codex_login started over the channel, against the sign-in stand-in (stubs/signin). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthClientTest {
    /**
     * Captures the user code, two groups of four capital letters joined by a hyphen, that follows
     * the fixed prefix the job prints in its output.
     */
    private static final Pattern CODE = Pattern.compile("введите код: ([A-Z]{4}-[A-Z]{4})");
    /**
     * Static because the server is started and stopped once for the whole class.
     */
    private static Process server;
    private static String base;
    private MainActivity activity;

    @BeforeClass
    public static void startSignIn() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed right away so the
        // server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // stderr is merged into stdout, so the single readLine below sees whatever the server
        // prints first.
        server = new ProcessBuilder("python3", "stubs/signin/signin_server.py", String.valueOf(port),
                "--expires", "3", "--interval", "0.2").redirectErrorStream(true).start();
        // Blocks until the server writes its first line of output, so no test contacts the server
        // before then.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        base = "http://127.0.0.1:" + port;
        // Publishes the base URL as a system property for the whole class; stopSignIn clears it
        // again.
        System.setProperty("garsatix.auth.base", base);
    }

    @AfterClass
    public static void stopSignIn() {
        server.destroy();
        System.clearProperty("garsatix.auth.base");
    }

    @Before
    public void start() {
        RuntimeRepoServer.start();
        // Each test gets a fresh activity, built only after the repository server is up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginApprovedWhileTheJobWaits() throws Exception {
        String jobId = startLogin();
        String code = waitForCode(jobId);
        assertEquals(200, device(code, "approve"));
        Map<String, Object> job = waitForEnd(jobId);
        assertEquals(job.toString(), "succeeded", job.get("status"));
        assertEquals("Аккаунт подключен.", job.get("message"));
        // The auth file is checked directly on disk; every one of the four token fields must be
        // present and non-empty.
        File authFile = new File(activity.getFilesDir(), "local-alpine-runner/codex-home/auth.json");
        JSONObject tokens = new JSONObject(new String(Files.readAllBytes(authFile.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("tokens");
        for (String key : new String[]{"access_token", "refresh_token", "id_token", "account_id"}) {
            assertFalse(key, tokens.getString(key).isEmpty());
        }
        // Payload values are strings, hence "true" rather than a boolean.
        Map<String, Object> status = call("getCodexAccountStatus").payload();
        assertEquals("true", status.get("connected"));
        assertEquals("chatgpt", status.get("authMode"));
    }

    @Test
    public void refusedLoginFailsTheJob() throws Exception {
        String jobId = startLogin();
        assertEquals(200, device(waitForCode(jobId), "deny"));
        Map<String, Object> job = waitForEnd(jobId);
        assertEquals("failed", job.get("status"));
        assertTrue(job.toString(), ((String) job.get("message")).contains("отклонён"));
    }

    @Test
    public void expiredCodeFailsTheJob() throws Exception {
        // The first login is cancelled and its code then approved; the final check that auth.json
        // does not exist shows that this approval left no credentials behind.
        String cancelled = startLogin();
        String cancelledCode = waitForCode(cancelled);
        call("cancelRunnerJob", "jobId", cancelled);
        assertEquals(200, device(cancelledCode, "approve"));
        // This login's code is never approved, so the job can only end once the server reports the
        // code expired.
        String jobId = startLogin();
        String code = waitForCode(jobId);
        Map<String, Object> job = waitForEnd(jobId);
        assertEquals("failed", job.get("status"));
        assertTrue(job.toString(), ((String) job.get("message")).startsWith("Вход Codex не завершился: код " + code + " истёк"));
        // Once the code has expired, the server refuses approval with 409.
        assertEquals(409, device(code, "approve"));
        assertFalse(new File(activity.getFilesDir(), "local-alpine-runner/codex-home/auth.json").exists());
    }

    private ChannelHarness.Reply call(String method, Object... keyValues) {
        Map<String, Object> arguments = new java.util.HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        return ChannelHarness.call(activity, "garsatix/native_adapters", method, arguments);
    }

    private String startLogin() {
        return (String) call("startRunnerJob", "kind", "codex_login").payload().get("jobId");
    }

    private String waitForCode(String jobId) throws Exception {
        // Up to 300 polls 50 ms apart, about 15 seconds plus the time the calls take.
        for (int i = 0; i < 300; i++) {
            // String.valueOf turns a missing output into "null", which simply fails to match
            // instead of throwing.
            Matcher matcher = CODE.matcher(String.valueOf(call("getRunnerJob", "jobId", jobId).payload().get("output")));
            if (matcher.find()) {
                return matcher.group(1);
            }
            Thread.sleep(50);
        }
        fail("no user code in the job log");
        // Never reached because fail throws; the return only satisfies the compiler.
        return null;
    }

    private Map<String, Object> waitForEnd(String jobId) throws Exception {
        for (int i = 0; i < 300; i++) {
            Map<String, Object> job = call("getRunnerJob", "jobId", jobId).payload();
            // Any status other than queued or running counts as ended, including an unknown or
            // missing one.
            if (!"queued".equals(job.get("status")) && !"running".equals(job.get("status"))) {
                return job;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job " + jobId + " did not end");
    }

    private static int device(String code, String action) throws Exception {
        // The code holds only capital letters and a hyphen, so it goes into the query string
        // without encoding.
        URL url = new URL(base + "/codex/device?user_code=" + code + "&action=" + action);
        // getResponseCode returns 4xx statuses such as 409 as numbers rather than throwing.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }
}
