/*
 * Turns one event into a newline-terminated entry in a log file through LocalRunner.writeLog, with
 * a prefix naming the source. The mode fixed at construction picks both the prefix and whether the
 * value is an error or a line.
 */
package app.runtime;

import java.io.File;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LogLineWriter implements Function1 {
    public final int mode;
    public final File logFile;

    /**
     * Only the log file and mode are stored; the runner argument is not kept.
     */
    public LogLineWriter(LocalRunner runner, File logFile, int mode) {
        this.mode = mode;
        this.logFile = logFile;
    }

    // Modes 0 and 1 log stdout and stderr read errors, any other mode logs a line.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                Throwable error = (Throwable) value;
                Intrinsics.checkNotNullParameter(error, "error");
                String message = error.getMessage();
                // An error without a message is logged by its simple class name, e.g. a bare
                // IOException gives '[app-server stdout] IOException'.
                LocalRunner.writeLog(this.logFile, "[app-server stdout] " + (message == null ? error.getClass().getSimpleName() : message) + "\n");
                return Unit.INSTANCE;
            case 1:
                Throwable error2 = (Throwable) value;
                Intrinsics.checkNotNullParameter(error2, "error");
                String message2 = error2.getMessage();
                LocalRunner.writeLog(this.logFile, "[app-server stderr] " + (message2 == null ? error2.getClass().getSimpleName() : message2) + "\n");
                return Unit.INSTANCE;
            default:
                String line = (String) value;
                Intrinsics.checkNotNullParameter(line, "line");
                LocalRunner.writeLog(this.logFile, "[app-server] " + line + "\n");
                // Line mode returns TRUE where the error modes return Unit.
                return Boolean.TRUE;
        }
    }
}
