/*
 * Holds the suspended state of AgentRefreshWorker.doWork so that the coroutine machinery can
 * resume it.
 */
package app.runtime;

import ai.garsatix.nativeadapters.AgentRefreshWorker;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshContinuation extends ContinuationImpl {
    /**
     * Stores the value the suspended call resumed with, for doWork to read back.
     */
    public Object result;
    public int state;
    public final AgentRefreshWorker worker;

    public RefreshContinuation(AgentRefreshWorker worker, Continuation<Object> continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags that the call is resuming rather than starting.
        this.state |= Integer.MIN_VALUE;
        // Passing this object back into doWork lets it continue from the saved state.
        return this.worker.doWork(this);
    }
}
