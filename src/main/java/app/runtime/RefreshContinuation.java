package app.runtime;

import ai.garsatix.nativeadapters.AgentRefreshWorker;

/**
 * Resumption state for AgentRefreshWorker.doWork. It holds the last result and a state word.
 */
public final class RefreshContinuation extends E0.c_2 {
    public Object result;
    public int state;
    public final AgentRefreshWorker worker;

    public RefreshContinuation(AgentRefreshWorker worker, E0.c_2 continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object g(Object result) {
        this.result = result;
        // Flags that the call is resuming rather than starting.
        this.state |= Integer.MIN_VALUE;
        // Re-enters doWork with this same continuation, so doWork sees the stored result and the
        // flag.
        return this.worker.doWork(this);
    }
}
