package util;

import java.io.Closeable;

/** What Kotlin's runCatching and use leave behind, under the names LocalProxy calls. */
public final class CloseableUtils {
    private CloseableUtils() {
    }

    /** A failure whose result nobody reads: the error is dropped. */
    public static Object failure(Throwable error) {
        return kotlin.ResultKt.createFailure(error);
    }

    /** Closes the resource; a close failure is added to the error as suppressed. */
    public static void closeWithError(Closeable closeable, Throwable error) {
        kotlin.io.CloseableKt.closeFinally(closeable, error);
    }
}
