/*
 * Shared setup for the runtime tests. Each instance starts the repository server, builds a
 * MainActivity with Robolectric and installs the base Alpine runtime, asserting that the install
 * was accepted. Tests then make channel calls with call, run jobs to completion with runJob, read
 * job logs with log and seed credentials with writeChatGptAuth. All of these work against the same
 * activity and its files directory.
 */
package app.runtime;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.garsatix.mobile.MainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import testsupport.ChannelHarness;
import testsupport.ChannelHarness.Reply;
import testsupport.RuntimeRepoServer;

/** Starts MainActivity with the Alpine runtime installed from the stub repository, and plays Dart's calls. */
class AgentTestSupport {
    static final String CHANNEL = "garsatix/native_adapters";
    final MainActivity activity;

    AgentTestSupport() {
        // The repository server is started before the activity, so the install below can fetch
        // from it.
        RuntimeRepoServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(call("installLocalAlpineRunner", Map.of("profile", "base")).accepted());
    }

    Reply call(String method, Map<String, ?> arguments) {
        return ChannelHarness.call(activity, CHANNEL, method, arguments);
    }

    File codexHome() {
        // writeChatGptAuth writes here, and the status and job tests show the app reads auth.json
        // from this directory.
        return new File(activity.getFilesDir(), "local-alpine-runner/codex-home");
    }

    /** startRunnerJob with the given arguments, then getRunnerJob until the job has ended; its payload. */
    Map<String, Object> runJob(Object... keyValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        // Key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        String jobId = (String) call("startRunnerJob", arguments).payload().get("jobId");
        // Two-minute deadline, polled every 200 ms; running out ends in fail, which throws.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            Map<String, Object> job = call("getRunnerJob", Map.of("jobId", jobId)).payload();
            // Any status other than queued or running ends the wait.
            if (!"queued".equals(job.get("status")) && !"running".equals(job.get("status"))) {
                return job;
            }
            Thread.sleep(200);
        }
        fail("job " + jobId + " did not end");
        return null;
    }

    static String log(Map<String, Object> job) throws Exception {
        // Reads the file at the job's logPath as UTF-8; a job without logPath makes new File
        // throw.
        return new String(Files.readAllBytes(new File((String) job.get("logPath")).toPath()), StandardCharsets.UTF_8);
    }

    /** A ChatGPT sign-in in CODEX_HOME/auth.json whose id_token names the account. */
    void writeChatGptAuth() throws Exception {
        // The claims are URL-safe base64 without padding, the form a JWT segment takes. Its email
        // and plan type are what the auth-status and limits tests expect back.
        String claims = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"email\":\"dev@example.test\",\"https://api.openai.com/auth\":{\"chatgpt_plan_type\":\"plus\"}}"
                        .getBytes(StandardCharsets.UTF_8));
        codexHome().mkdirs();
        // The id_token has three dot-separated segments: a fixed first segment, the encoded claims
        // and a literal signature. No account_id is written.
        Files.write(new File(codexHome(), "auth.json").toPath(), ("{\"tokens\":{\"id_token\":\"e30." + claims
                + ".sig\",\"access_token\":\"at\",\"refresh_token\":\"rt\"}}").getBytes(StandardCharsets.UTF_8));
    }
}
