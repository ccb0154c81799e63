/*
 * Checks how a MutableRunnerJob becomes a snapshot map for a queued shell job and for a cancelled
 * managed process. It covers which keys appear and in what order, and what status, message, output
 * and timestamps read. Each test builds the job with the constructor, ending in a mask value, and
 * reads toSnapshot(...).toMap().
 */
package app.runtime;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunnerJobSnapshotTest {

    /** The mask startRunnerJob passes: a queued job without exit code; blank chatId stays out of the map. */
    @Test
    public void queuedJobSnapshotMap() {
        MutableRunnerJob job = new MutableRunnerJob("job_1", "shell", "ws", "/w", "/l.log", "echo hi", "", null, "", "", "", "",
                null, null, "", "", null, false, null, "", new ArrayList<>(), "", 5L, 6L, 419430412);
        // Output is appended while holding its monitor, and the snapshot then reports it as
        // written.
        synchronized (job.output) {
            job.output.append("hi\n");
        }
        // With a null argument the message comes from the job itself, here Job queued.; the keys
        // are compared as an ordered list, so insertion order matters.
        Map<String, String> map = job.toSnapshot(null).toMap();
        assertEquals(Arrays.asList("jobId", "kind", "status", "workspaceId", "workspacePath", "logPath", "output",
                "createdAtEpochMs", "updatedAtEpochMs", "message"), new ArrayList<>(map.keySet()));
        assertEquals("queued", map.get("status"));
        assertEquals("Job queued.", map.get("message"));
        assertEquals("hi\n", map.get("output"));
        assertEquals("5", map.get("createdAtEpochMs"));
    }

    /** The mask of the cancelled managed-process record: cancelled, exit code 130, chatId and exitCode last. */
    @Test
    public void cancelledRecordCarriesChatIdAndExitCode() {
        MutableRunnerJob job = new MutableRunnerJob("job_2", "managed_process", "ws", "/w", "/l.log", "", "", null, "", "", "", "",
                null, null, "", "", null, false, null, "", null, "chat-7", 1L, 2L, 8388352);
        // The argument becomes the snapshot's message while job.message keeps its own text, so the
        // two are asserted separately.
        Map<String, String> map = job.toSnapshot("stopped").toMap();
        assertEquals("cancelled", map.get("status"));
        assertEquals("stopped", map.get("message"));
        assertEquals("Долгий процесс остановлен.", job.message);
        // Only the last three keys are compared, so the leading keys may come in any order here.
        assertEquals(Arrays.asList("message", "chatId", "exitCode"),
                new ArrayList<>(map.keySet()).subList(map.size() - 3, map.size()));
        assertEquals("chat-7", map.get("chatId"));
        assertEquals("130", map.get("exitCode"));
    }
}
