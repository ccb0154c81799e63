package ai.garsatix.runner;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * This Executor runs tasks by posting them to an Android Handler, and kind selects where that
 * Handler comes from.
 */
public final class HandlerExecutor implements Executor {

    public final int kind;

    public final Object target;

    public HandlerExecutor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public void execute(Runnable runnable) {
        switch (kind) {
            case 0:
                {
                    // Posts to the handler held by the wrapped object without checking the result.
                    ((WorkManagerTaskExecutor) this.target).getMainThreadExecutor().execute(runnable);
                    return;
                }
            default:
                {
                    Handler handler = (Handler) this.target;
                    // A null runnable fails here, before anything is posted.
                    runnable.getClass();
                    // post returns false when the handler's looper is quitting, and the Executor
                    // contract reports that as RejectedExecutionException.
                    if (!handler.post(runnable)) {
                        throw new RejectedExecutionException(handler + " is shutting down");
                    }
                    return;
                }
        }
    }
}
