/*
 * Exercises the local runner end to end through the native_adapters channel: install, status,
 * workspaces, shell and managed_process jobs, cancel, and removal. Each test starts the repository
 * server and builds a fresh MainActivity. It then sends method calls through call(), unwraps the
 * reply's payload map with payload(), and polls getRunnerJob until a job leaves the queued or
 * running state. The static LocalRunner.cache is shared by every job; clearing it makes later
 * reads fall back to the state and log files on disk. The after-hook stops the environment so a
 * keep-alive started by one test does not carry into the next.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ai.garsatix.mobile.MainActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness;
import testsupport.RuntimeRepoServer;

/** The local runner core through the channel: install, status, workspaces, shell and managed jobs, cancel, removal. */
@RunWith(RobolectricTestRunner.class)
public class LocalRunnerJobsTest {
    /**
     * Rebuilt before each test; every channel call is dispatched through this activity, and
     * LocalRunner instances are created over it.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Started before the activity is built, so the install calls in the tests find the
        // repository running.
        RuntimeRepoServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopKeepAlive() {
        // A fresh LocalRunner over the same activity is enough to stop the environment; the full
        // status check in installStatusAndWorkspaces leaves alpineKeepAliveActive at "true", and
        // this keeps it from outliving the test.
        new LocalRunner(activity).stopEnvironment();
    }

    /**
     * Pairs the varargs as key, value, key, value: call("getRunnerJob", "jobId", "x") gives
     * {jobId=x}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException. The whole reply map is returned, so callers can read accepted and
     * message as well as payload.
     */
    private Map<String, Object> call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        return ChannelHarness.call(activity, "garsatix/native_adapters", method, arguments).map();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("payload");
    }

    /**
     * Polls at most 600 times with 100 ms sleeps, about 60 s in all. Any status other than queued
     * or running ends the wait, including missing, and that snapshot is returned as is.
     */
    private Map<String, Object> waitForEnd(String jobId) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Map<String, Object> job = payload(call("getRunnerJob", "jobId", jobId));
            if (!"queued".equals(job.get("status")) && !"running".equals(job.get("status"))) {
                return job;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + jobId + " did not end");
    }

    /**
     * projectName "demo" selects the project folder; the managed_process check later shows it
     * becoming the working directory /home/agent/Projects/demo.
     */
    private String startShell(String kind, String command) {
        return (String) payload(call("startRunnerJob", "kind", kind, "command", command, "projectName", "demo")).get("jobId");
    }

    @Test
    public void installStatusAndWorkspaces() {
        // Status values come back as strings ("false", "true"), while accepted is a Boolean; the
        // asserts compare each with its own type.
        Map<String, Object> before = payload(call("getLocalAlpineRunnerStatus"));
        assertEquals("false", before.get("installed"));
        Map<String, Object> installed = call("installLocalAlpineRunner", "profile", "base");
        assertEquals(true, installed.get("accepted"));
        assertEquals("true", payload(installed).get("installed"));
        assertTrue(new File((String) payload(installed).get("rootfsPath"), "etc/alpine-release").isFile());

        Map<String, Object> quick = payload(call("getLocalAlpineRunnerStatus"));
        // Without fullCheck, the version fields stay empty and versionCheckOk is "false". Passing
        // fullCheck true runs the version probes and also leaves the keep-alive active.
        assertEquals("", quick.get("gitVersion"));
        assertEquals("false", quick.get("versionCheckOk"));
        Map<String, Object> full = payload(call("getLocalAlpineRunnerStatus", "fullCheck", true));
        assertEquals("true", full.get("versionCheckOk"));
        assertEquals("0.1.0", full.get("codexVersion"));
        assertEquals("", full.get("nodeVersion"));
        assertEquals("true", full.get("alpineKeepAliveActive"));
        // Stops the keep-alive that the full check started before the workspace calls go on.
        call("removeRuntimeComponent", "component", "alpine_keepalive_stop");

        // One workspace gets an explicit id and one a generated id. Both must get distinct host
        // directories, and both appear as /work inside Alpine.
        Map<String, Object> first = payload(call("createLocalAlpineWorkspace", "workspaceId", "alpha", "useGarsatixNative", false));
        Map<String, Object> second = payload(call("createLocalAlpineWorkspace", "useGarsatixNative", false));
        assertEquals("alpha", first.get("workspaceId"));
        assertNotEquals(first.get("hostPath"), second.get("hostPath"));
        assertTrue(new File((String) second.get("hostPath")).isDirectory());
        assertEquals("/work", second.get("alpinePath"));
    }

    @Test
    public void shellJobsGetAndRemove() throws Exception {
        // Both jobs are started before either is awaited, so they can run at the same time.
        String twoLines = startShell("shell", "echo first; echo second");
        String exit3 = startShell("shell", "echo bad; exit 3");
        Map<String, Object> done = waitForEnd(twoLines);
        assertEquals("succeeded", done.get("status"));
        assertEquals("0", done.get("exitCode"));
        // Checked with contains, so any other lines in the output around the command's own two
        // lines do not matter.
        assertTrue(((String) done.get("output")).contains("first\nsecond\n"));
        // A nonzero exit maps to status failed, and the code is kept as the string "3".
        Map<String, Object> failed = waitForEnd(exit3);
        assertEquals("failed", failed.get("status"));
        assertEquals("3", failed.get("exitCode"));

        // managed_process runs its command from the project folder chosen by projectName, which
        // the pwd line proves.
        String managed = startShell("managed_process", "sh -c 'pwd; echo managed'");
        Map<String, Object> managedDone = waitForEnd(managed);
        assertEquals("succeeded", managedDone.get("status"));
        assertTrue(managedDone.toString(), ((String) managedDone.get("output")).contains("/home/agent/Projects/demo\nmanaged\n"));

        // A new process: files, not the cache.
        LocalRunner.cache.clear();
        // The cache is empty here, so each status is read back from the job's files.
        assertEquals("succeeded", payload(call("getRunnerJob", "jobId", twoLines)).get("status"));
        assertEquals("3", payload(call("getRunnerJob", "jobId", exit3)).get("exitCode"));
        assertEquals("succeeded", payload(call("getRunnerJob", "jobId", managed)).get("status"));
        // Only the log left: recovered from its exit marker.
        LocalRunner runner = new LocalRunner(activity);
        // With the state file deleted, only the log remains; getRunnerJob then rebuilds the job
        // from the exit marker in the log, and exit 3 becomes failed.
        assertTrue(runner.findJobStateFile(exit3).delete());
        Map<String, Object> recovered = call("getRunnerJob", "jobId", exit3);
        assertEquals(true, recovered.get("accepted"));
        assertEquals("failed", payload(recovered).get("status"));
        // An id with no cache entry and no files is refused, yet the reply still carries a payload
        // with status missing.
        Map<String, Object> unknown = call("getRunnerJob", "jobId", "job_unknown");
        assertEquals(false, unknown.get("accepted"));
        assertEquals("missing", payload(unknown).get("status"));

        // Removing the alpine component deletes the rootfs but leaves job workspaces in place.
        Map<String, Object> removed = payload(call("removeRuntimeComponent", "component", "alpine"));
        assertEquals("false", removed.get("installed"));
        assertFalse(runner.getRootfsDir().exists());
        assertTrue(new File((String) done.get("workspacePath")).isDirectory());
    }

    @Test
    public void sleepJobCancelledWhileRunning() throws Exception {
        // The leading newline makes the wait match only a line that starts with "started", not the
        // word inside the command text if the output echoes it. The wait lasts at most 300 × 100
        // ms.
        String jobId = startShell("shell", "echo started; sleep 60; echo never");
        for (int i = 0; i < 300 && !((String) payload(call("getRunnerJob", "jobId", jobId)).get("output")).contains("\nstarted"); i++) {
            Thread.sleep(100);
        }
        // Timed from just before the cancel; the process must be gone within 10 s of it.
        long start = System.currentTimeMillis();
        Map<String, Object> cancelled = call("cancelRunnerJob", "jobId", jobId);
        assertEquals("cancelled", payload(cancelled).get("status"));
        // The cached MutableRunnerJob is read directly; its process field goes null once the
        // process has ended, and the loop polls that for up to 10 s.
        MutableRunnerJob job = LocalRunner.cache.get(jobId);
        for (int i = 0; i < 100 && job.process != null; i++) {
            Thread.sleep(100);
        }
        assertTrue("the job's process ended " + LocalRunner.cache.get(jobId).toSnapshot(null), job.process == null && System.currentTimeMillis() - start < 10_000);
        Map<String, Object> after = payload(call("getRunnerJob", "jobId", jobId));
        assertEquals("cancelled", after.get("status"));
        // A cancelled job reports exit code "130", the same code that parseJobStatus maps back to
        // cancelled.
        assertEquals("130", after.get("exitCode"));
        // The missing "never" line shows the sleep was killed before the rest of the command ran.
        assertFalse(((String) after.get("output")).contains("\nnever"));
    }
}
