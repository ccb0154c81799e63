/*
 * Runnable that drains one stream of a running process through LocalRunner.readLinesChecked into a
 * LineCollector bound to a shared StringBuilder. The variant picks both the stream and the
 * collector mode, so one class serves several background readers.
 */
package app.runtime;

import java.io.InputStream;

public final class ProcessErrorPump implements Runnable {
    public final int variant;
    /**
     * The same buffer is handed to the collector, so everything it gathers lands in whatever
     * StringBuilder the caller passed in.
     */
    public final StringBuilder output;
    public final Process process;
    public final LocalRunner runner;

    public ProcessErrorPump(LocalRunner runner, Process process, StringBuilder output, int variant) {
        this.variant = variant;
        this.runner = runner;
        this.process = process;
        this.output = output;
    }

    @Override
    public final void run() {
        // Only variant 2 reads the error stream, with collector mode 0. The others read standard
        // output, mapping 0 to mode 2, 1 to 1, 3 to 3, 4 to 4 and any other value to 5.
        switch (this.variant) {
            case 0: {
                InputStream inputStream = this.process.getInputStream();
                LocalRunner.readLinesChecked(this.runner, inputStream, new LineCollector(this.output, 2));
                return;
            }
            case 1: {
                InputStream inputStream = this.process.getInputStream();
                LocalRunner.readLinesChecked(this.runner, inputStream, new LineCollector(this.output, 1));
                return;
            }
            case 2: {
                InputStream errorStream = this.process.getErrorStream();
                LocalRunner.readLinesChecked(this.runner, errorStream, new LineCollector(this.output, 0));
                return;
            }
            case 3: {
                InputStream inputStream = this.process.getInputStream();
                LocalRunner.readLinesChecked(this.runner, inputStream, new LineCollector(this.output, 3));
                return;
            }
            case 4: {
                InputStream inputStream = this.process.getInputStream();
                LocalRunner.readLinesChecked(this.runner, inputStream, new LineCollector(this.output, 4));
                return;
            }
            default: {
                InputStream inputStream = this.process.getInputStream();
                LocalRunner.readLinesChecked(this.runner, inputStream, new LineCollector(this.output, 5));
                return;
            }
        }
    }
}
