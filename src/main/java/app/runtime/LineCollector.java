package app.runtime;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LineCollector implements Function1 {
    public final int mode;
    public final Collection sink;
    public final StringBuilder builder;

    public LineCollector(int mode, Collection sink) {
        this.mode = mode;
        this.sink = sink;
        this.builder = null;
    }

    /**
     * Collects lines into a shared StringBuilder, one line and a newline each, under the builder's
     * lock. The mode only tells the stream readers of ProcessErrorPump apart.
     */
    public LineCollector(StringBuilder builder, int mode) {
        this.mode = mode;
        this.sink = null;
        this.builder = builder;
    }

    // Modes 0 and 1 queue a line; any other mode formats an element of the collection.
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        if (this.builder != null) {
            String collected = (String) value;
            synchronized (this.builder) {
                this.builder.append(collected).append('\n');
            }
            return Boolean.TRUE;
        }
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 need the sink to be a LinkedBlockingQueue; any other collection
                // fails with ClassCastException.
                LinkedBlockingQueue queue = (LinkedBlockingQueue) this.sink;
                String line = (String) value;
                Intrinsics.checkNotNullParameter(line, "line");
                // The result of offer is ignored. A full bounded queue drops the line, and true is
                // still returned.
                queue.offer(line);
                return Boolean.TRUE;
            case 1:
                LinkedBlockingQueue queue2 = (LinkedBlockingQueue) this.sink;
                String line2 = (String) value;
                Intrinsics.checkNotNullParameter(line2, "line");
                queue2.offer(line2);
                return Boolean.TRUE;
            default:
                // Stops a collection that holds itself from recursing forever when printed.
                return value == this.sink ? "(this Collection)" : String.valueOf(value);
        }
    }
}
