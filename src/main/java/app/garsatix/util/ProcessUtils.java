package app.garsatix.util;

import java.util.concurrent.TimeUnit;

import app.runtime.LocalRunner;

/** The waits and the kill JobTask applies to a job's process once its output has ended. */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** Five seconds for the process to exit after its output ended or after destroy(). */
    public static boolean waitForExit(Process process) throws InterruptedException {
        return process.waitFor(5000L, TimeUnit.MILLISECONDS);
    }

    /** Twelve minutes for a process that reported no exit code in its output. */
    public static boolean waitForCompletion(Process process) throws InterruptedException {
        return process.waitFor(720000L, TimeUnit.MILLISECONDS);
    }

    public static void forceKill(Process process) {
        LocalRunner.killTree(process);
    }
}
