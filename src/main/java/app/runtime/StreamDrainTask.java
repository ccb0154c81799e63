package app.runtime;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads process stdout line by line, feeding a log handler and a LineCollector on the shared
 * queue.
 */
public final class StreamDrainTask implements Runnable {
    public final int variant;
    public final File logFile;
    public final LinkedBlockingQueue queue;
    public final Process process;
    public final LocalRunner runner;

    public StreamDrainTask(Process process, LocalRunner runner, File logFile, LinkedBlockingQueue queue, int variant) {
        this.variant = variant;
        this.process = process;
        this.runner = runner;
        this.logFile = logFile;
        this.queue = queue;
    }

    @Override
    public final void run() {
        // A non-zero variant pairs LogLineWriter mode 0 with LineCollector mode 1. Variant 0 pairs
        // LogLineWriter mode 1 with LineCollector mode 0. Both read stdout only.
        if (this.variant != 0) {
            InputStream inputStream = this.process.getInputStream();
            LocalRunner.readLines(inputStream, new LogLineWriter(this.runner, this.logFile, 0), new LineCollector(1, this.queue));
            return;
        }
        InputStream inputStream = this.process.getInputStream();
        LocalRunner.readLines(inputStream, new LogLineWriter(this.runner, this.logFile, 1), new LineCollector(0, this.queue));
    }
}
