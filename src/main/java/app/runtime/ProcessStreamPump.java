/*
 * Reads one stream of a running process line by line into the shared output builder and log file
 * through OutputLineHandler. The stream is chosen by which constructor builds the instance, since
 * both take the same four values in a different order.
 */
package app.runtime;

import java.io.File;
import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;

public final class ProcessStreamPump implements Runnable {
    public final int mode;
    public final LocalRunner runner;
    public final Process process;
    public final StringBuilder output;
    public final File logFile;

    /**
     * Runner-first order selects mode 1, which reads stdout.
     */
    public ProcessStreamPump(LocalRunner runner, Process process, StringBuilder output, File logFile) {
        this.mode = 1;
        this.runner = runner;
        this.process = process;
        this.output = output;
        this.logFile = logFile;
    }

    /**
     * Process-first order selects mode 0, which reads stderr.
     */
    public ProcessStreamPump(Process process, LocalRunner runner, File logFile, StringBuilder output) {
        this.mode = 0;
        this.process = process;
        this.runner = runner;
        this.logFile = logFile;
        this.output = output;
    }

    // Mode 0 drains the process's stderr, any other mode its stdout.
    @Override // java.lang.Runnable
    public void run() {
        switch (this.mode) {
            case 0:
                InputStream errorStream = this.process.getErrorStream();
                Intrinsics.checkNotNullExpressionValue(errorStream, "getErrorStream(...)");
                LocalRunner localRunner = this.runner;
                File file = this.logFile;
                // getClass() here only forces a null check on the runner.
                localRunner.getClass();
                // Read errors go to LogLineWriter mode 0 and each line to OutputLineHandler.
                LocalRunner.readLines(errorStream, new LogLineWriter(localRunner, file, 0), new OutputLineHandler(localRunner, file, this.output));
                return;
            default:
                InputStream inputStream = this.process.getInputStream();
                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                // Stdout goes through readLinesChecked with the runner and no separate error
                // callback.
                LocalRunner.readLinesChecked(this.runner, inputStream, new OutputLineHandler(this.runner, this.logFile, this.output));
                return;
        }
    }
}
