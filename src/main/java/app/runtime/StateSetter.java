package app.runtime;

import core.Unit;
import functions.Callback;
import tasks.ResultCallback;

/**
 * Stores the callback it receives into one of the adapter's picker-result fields.
 */
public final class StateSetter implements Callback {
    public final int kind;
    public final GarsatixNativeAdapter target;

    public StateSetter(GarsatixNativeAdapter garsatixNativeAdapter, int kind) {
        this.kind = kind;
        this.target = garsatixNativeAdapter;
    }

    @Override
    public final Object accept(Object value) {
        switch (this.kind) {
            // Kind 0 sets projectPickerResult. Any other kind sets syncPickerResult.
            case 0:
                this.target.projectPickerResult = (ResultCallback) value;
                break;
            default:
                this.target.syncPickerResult = (ResultCallback) value;
                break;
        }
        return Unit.INSTANCE;
    }
}
