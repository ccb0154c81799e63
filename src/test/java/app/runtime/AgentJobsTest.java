/*
 * Runs each agent job kind through startRunnerJob and waits for it with AgentTestSupport.runJob.
 * It then checks the status, exit code, message and the output or log file. Cases cover a
 * codex_app_server turn with images and its empty-prompt and unknown-thread failures. They also
 * cover codex_exec, codex_auth_status before and after auth.json exists, and opencode_agent with a
 * custom provider.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21 and J22: codex and opencode kinds of startRunnerJob, followed through getRunnerJob. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {
    private AgentTestSupport app;

    @Before
    public void start() {
        app = new AgentTestSupport();
    }

    @Test
    public void codexAppServerTurnWithTwoImages() throws Exception {
        File photos = new File(app.activity.getFilesDir(), "mobile_agent/draft-photos");
        photos.mkdirs();
        // The two files get different sizes, 12 and 34 bytes, so the log line shows which size
        // belongs to which image.
        Files.write(new File(photos, "a.png").toPath(), new byte[12]);
        // The space in "b b.jpg" tests name handling; the log expects it as b_b.jpg.
        Files.write(new File(photos, "b b.jpg").toPath(), new byte[34]);
        // reasoningEffort is passed in upper case, and the log expects it lowered to high.
        Map<String, Object> job = app.runJob("kind", "codex_app_server", "prompt", "Опиши фото", "projectName", "demo",
                "model", "gpt-5", "reasoningEffort", "HIGH", "imagePaths",
                List.of(new File(photos, "a.png").getPath(), new File(photos, "b b.jpg").getPath()));
        assertEquals(job.toString(), "succeeded", job.get("status"));
        // exitCode is reported as a string.
        assertEquals("0", job.get("exitCode"));
        String log = AgentTestSupport.log(job);
        assertTrue(log, log.contains("\"type\":\"thread.started\""));
        assertTrue(log, log.contains("усилие high"));
        // Each image is listed with a 1-based index prefix and its size in bytes.
        assertTrue(log, log.contains("Изображения: 1-a.png (12 байт), 2-b_b.jpg (34 байт)"));
        assertTrue(log, log.contains("\"method\":\"turn/completed\""));
    }

    @Test
    public void emptyPromptEndsWithExitCode2() throws Exception {
        // A prompt of only spaces counts as empty and ends the job with exit code 2.
        Map<String, Object> job = app.runJob("kind", "codex_app_server", "prompt", "  ");
        assertEquals("failed", job.get("status"));
        assertEquals("2", job.get("exitCode"));
        assertEquals("Пустой prompt для Codex.", job.get("message"));
    }

    @Test
    public void resumeOfUnknownThreadFails() throws Exception {
        Map<String, Object> job = app.runJob("kind", "codex_app_server", "prompt", "дальше", "threadId", "no-such-thread");
        assertEquals("failed", job.get("status"));
        assertEquals("Codex app-server: thread not found: no-such-thread", job.get("message"));
    }

    @Test
    public void codexExecPrintsEvents() throws Exception {
        // The quotes and $(world) must reach the output unchanged, showing the prompt is passed
        // literally and not expanded.
        Map<String, Object> job = app.runJob("kind", "codex_exec", "prompt", "Hello 'quoted' $(world)", "serviceTier", "flex");
        assertEquals(job.toString(), "succeeded", job.get("status"));
        String output = (String) job.get("output");
        assertTrue(output, output.contains("Выполнено: «Hello 'quoted' $(world)»"));
        assertTrue(output, output.contains("уровень flex"));
        assertTrue(output, output.contains("\"type\":\"turn.completed\""));
    }

    @Test
    public void codexAuthStatusReadsCodexHome() throws Exception {
        Map<String, Object> missing = app.runJob("kind", "codex_auth_status");
        // Before auth.json exists, the output carries the missing marker followed by the
        // not-logged-in line.
        assertTrue(missing.toString(), ((String) missing.get("output")).contains("__CODEX_AUTH_STATUS=missing\nNot logged in"));
        app.writeChatGptAuth();
        Map<String, Object> connected = app.runJob("kind", "codex_auth_status");
        // The email comes from the id_token claims written by writeChatGptAuth.
        assertTrue(((String) connected.get("output")).contains("Logged in using ChatGPT (dev@example.test)"));
    }

    @Test
    public void openCodeRunsWithProvider() throws Exception {
        // The provider id "My Prov" is expected back as my-prov, lower-cased with the space turned
        // into a hyphen. It also becomes the prefix of the model name.
        Map<String, Object> job = app.runJob("kind", "opencode_agent", "prompt", "Сделай тест", "model", "qwen",
                "modelProviderId", "My Prov", "modelProviderBaseUrl", "http://127.0.0.1:9/v1", "modelProviderApiKey", "k");
        assertEquals(job.toString(), "succeeded", job.get("status"));
        String output = (String) job.get("output");
        assertTrue(output, output.contains("Модель my-prov/qwen, провайдер my-prov (http://127.0.0.1:9/v1)"));
        assertTrue(output, output.contains("\"type\":\"step_finish\""));
    }
}
