package app.runtime;

import java.io.File;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Per-line callback for runner output. For variants 0–2 target is a MutableRunnerJob, and for 3 it is a
 * StringBuilder.
 */
public final class OutputLineHandler implements Function1 {
    public final int variant;
    public final File logFile;
    public final Object target;
    public final LocalRunner runner;

    public OutputLineHandler(LocalRunner runner, File logFile, StringBuilder buffer) {
        this.variant = 3;
        this.runner = runner;
        this.logFile = logFile;
        this.target = buffer;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.variant) {
            case 0: {
                String line = (String) value;
                this.runner.writeLog((MutableRunnerJob) this.target, this.logFile, line.concat("\n"));
                // Line handlers return TRUE. Variant 1 writes the chunk with no added newline and
                // returns Unit.INSTANCE.
                return Boolean.TRUE;
            }
            case 1: {
                String chunk = (String) value;
                this.runner.writeLog((MutableRunnerJob) this.target, this.logFile, chunk);
                return Unit.INSTANCE;
            }
            case 2: {
                String line = (String) value;
                this.runner.writeLog((MutableRunnerJob) this.target, this.logFile, line.concat("\n"));
                // Variant 2 also rewrites the job file after every line.
                this.runner.writeJobFile((MutableRunnerJob) this.target, true);
                return Boolean.TRUE;
            }
            default: {
                String line = (String) value;
                StringBuilder buffer = (StringBuilder) this.target;
                // The lock shows the buffer is shared across threads, so readers must lock the
                // same buffer.
                synchronized (buffer) {
                    buffer.append(line);
                    buffer.append('\n');
                    // Keep only the last 4000 characters.
                    int excess = buffer.length() - 4000;
                    if (excess > 0) {
                        // E.g. a length of 4010 drops the first 10 characters.
                        buffer.delete(0, excess);
                    }
                }
                // The log gets every line, prefixed, even after the buffer is trimmed.
                LocalRunner.appendToLog(this.logFile, "[app-server] " + line + "\n");
                return Boolean.TRUE;
            }
        }
    }

    /**
     * target is cast to MutableRunnerJob for variants 0–2 and to StringBuilder otherwise, so the variant
     * must match the object passed.
     */
    public OutputLineHandler(LocalRunner runner, MutableRunnerJob job, File logFile, int variant) {
        this.variant = variant;
        this.runner = runner;
        this.target = job;
        this.logFile = logFile;
    }
}
