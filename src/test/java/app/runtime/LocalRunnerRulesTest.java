/*
 * Pins the rules LocalRunner's jobs rest on, mostly along paths where the in-memory cache has no
 * entry for the job. parseJobStatus turns log text into a status, getRunnerJob rebuilds jobs from
 * bare log files, and cancelRunnerJob takes a different branch for each kind and state file.
 * shellQuote is checked against a real shell run. Each test builds a fresh activity and a
 * LocalRunner over it; calls through the channel and direct calls on the runner share the same
 * directories.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.garsatix.mobile.MainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness;
import testsupport.RuntimeRepoServer;

/** The rules the runner's jobs rest on: exit-code marker, log recovery, cancel branches, quoting. */
@RunWith(RobolectricTestRunner.class)
public class LocalRunnerRulesTest {
    private MainActivity activity;
    private LocalRunner runner;

    @Before
    public void start() {
        RuntimeRepoServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runner = new LocalRunner(activity);
    }

    /**
     * Sends only a jobId; Map.of throws NullPointerException for a null jobId.
     */
    private ChannelHarness.Reply call(String method, String jobId) {
        return ChannelHarness.call(activity, "garsatix/native_adapters", method, Map.of("jobId", jobId));
    }

    @Test
    public void exitCodeMarkerDecidesTheRecoveredStatus() {
        // A run of output ending in marker 0 gives succeeded. When there are several markers, the
        // last one decides: 0 and then 2 gives failed.
        assertEquals("succeeded", LocalRunner.parseJobStatus("$ make\nok\n__GARSATIX_JOB_EXIT=0\n").status);
        assertEquals("failed", LocalRunner.parseJobStatus("__GARSATIX_JOB_EXIT=0\nagain\n__GARSATIX_JOB_EXIT=2\n").status);
        // Code 130 maps to cancelled, and a marker without a trailing newline is still read.
        assertEquals("cancelled", LocalRunner.parseJobStatus("__GARSATIX_JOB_EXIT=130").status);
        // A second marker prefix, and JSON lines of type turn.completed or turn.failed, also
        // decide the status.
        assertEquals("succeeded", LocalRunner.parseJobStatus("__VM_AGENT_CODEX_EXIT=0\n").status);
        assertEquals("succeeded", LocalRunner.parseJobStatus("{\"type\":\"turn.completed\"}\n").status);
        assertEquals("failed", LocalRunner.parseJobStatus("{\"type\":\"turn.failed\"}\n").status);
        // A non-numeric marker value with no other marker yields null rather than a status.
        assertNull(LocalRunner.parseJobStatus("__GARSATIX_JOB_EXIT=x\nno marker\n"));
    }

    @Test
    public void jobsAreRecoveredFromTheirLogs() throws Exception {
        // The log is written directly into the runner's logs folder, with no state file and no
        // cache entry.
        File logs = new File(runner.getRunnerDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "job_app.log").toPath(), ("{\"type\":\"thread.app_server_starting\"}\n{\"type\":\"turn.completed\"}\n")
                .getBytes(StandardCharsets.UTF_8));
        // The thread.app_server_starting line makes the kind codex_app_server, and the
        // turn.completed line gives succeeded with exit code "0".
        Map<String, Object> recovered = call("getRunnerJob", "job_app").payload();
        assertEquals("succeeded", recovered.get("status"));
        assertEquals("0", recovered.get("exitCode"));
        assertEquals("codex_app_server", recovered.get("kind"));

        runner.getLogsDir().mkdirs();
        Files.write(new File(runner.getLogsDir(), "job_plain.log").toPath(), "still running\n".getBytes(StandardCharsets.UTF_8));
        // A log with no marker is still accepted, but the status is missing and the kind falls
        // back to shell.
        ChannelHarness.Reply plain = call("getRunnerJob", "job_plain");
        assertTrue(plain.accepted());
        assertEquals("missing", plain.payload().get("status"));
        assertEquals("shell", plain.payload().get("kind"));

        // An id with path separators is refused. sanitizeIdentifier turns each "/" into "_" but
        // keeps the dots: "../logs/job_plain" becomes ".._logs_job_plain".
        assertFalse(call("getRunnerJob", "../logs/job_plain").accepted());
        assertEquals(".._logs_job_plain", LocalRunner.sanitizeIdentifier("../logs/job_plain"));
    }

    @Test
    public void cancelOfJobsThatAreNotInTheCache() throws Exception {
        // A managed_process job of an earlier process: rewritten as a cancelled managed_process record.
        String managed = (String) ChannelHarness.call(activity, "garsatix/native_adapters", "startRunnerJob",
                Map.of("kind", "managed_process", "command", "echo done")).payload().get("jobId");
        // Waits up to 300 × 100 ms for the managed job to succeed, so the cancel below hits a
        // finished job.
        for (int i = 0; i < 300 && !"succeeded".equals(call("getRunnerJob", managed).payload().get("status")); i++) {
            Thread.sleep(100);
        }
        // Clearing the cache makes the cancel take its path for a job left by an earlier process.
        // Even a finished managed_process job is rewritten as cancelled with code "130", and
        // readJob sees the record change.
        LocalRunner.cache.clear();
        Map<String, Object> cancelled = call("cancelRunnerJob", managed).payload();
        assertEquals("cancelled", cancelled.get("status"));
        assertEquals("130", cancelled.get("exitCode"));
        assertEquals("Долгий процесс остановлен.", cancelled.get("message"));
        assertEquals("cancelled", runner.readJob(managed).status);

        // Any other kind with only its state file: the file is marked cancelled.
        LocalRunner.writeJsonAtomically(runner.findJobStateFile("job_other"), new JSONObject()
                .put("jobId", "job_other").put("kind", "shell").put("status", "running").put("logPath", ""));
        // Here the state file alone is rewritten, as readManagedJob shows; status running becomes
        // cancelled.
        Map<String, Object> other = call("cancelRunnerJob", "job_other").payload();
        assertEquals("cancelled", other.get("status"));
        assertEquals("130", other.get("exitCode"));
        assertEquals("cancelled", runner.readManagedJob("job_other").status);

        // A managed_process state file without its job record is not cancelled here.
        LocalRunner.writeJsonAtomically(runner.findJobStateFile("job_lost"), new JSONObject()
                .put("jobId", "job_lost").put("kind", "managed_process").put("status", "running"));
        // A managed_process state file with no job record is refused, and so is an id with nothing
        // on disk at all.
        assertFalse(call("cancelRunnerJob", "job_lost").accepted());
        assertFalse(call("cancelRunnerJob", "job_never").accepted());
    }

    @Test
    public void shellQuoteKeepsEveryCharacterLiteral() {
        // Holds a single quote, command substitution, backticks, a double-quoted variable, a
        // backslash and shell operators; none of these may be expanded.
        String text = "it's $(echo no) `echo no` \"$HOME\" \\ ; | & *";
        // Wraps the text in single quotes and turns each ' into '\'' : a'b becomes 'a'\''b'.
        assertEquals("'a'\\''b'", LocalRunner.shellQuote("a'b"));
        // runCommand runs inside the installed base runtime, so it is installed first.
        runner.installRuntime("base");
        CommandResult result = runner.runCommand(runner.createWorkspace("quote", false).hostPath,
                "printf '%s' " + LocalRunner.shellQuote(text), 60000L);
        assertEquals(0, result.exitCode);
        // The expected output is the text followed by a newline, even though printf '%s' prints
        // none.
        assertEquals(text + "\n", result.output);
        // A 500 ms limit on sleep 30 returns exit code 124. The workspace id "quote" is reused,
        // and a second createWorkspace call with it is accepted.
        assertEquals(124, runner.runCommand(runner.createWorkspace("quote", false).hostPath, "sleep 30", 500L).exitCode);
    }
}
