package app.runtime;

import io.flutter.plugin.common.MethodChannel;
import core.Unit;
import functions.Callback;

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
            // Kind 0 (sync picker) sets syncPickerResult. Any other kind (project picker) sets projectPickerResult.
            case 0:
                this.target.syncPickerResult = (MethodChannel.Result) value;
                break;
            default:
                this.target.projectPickerResult = (MethodChannel.Result) value;
                break;
        }
        return Unit.INSTANCE;
    }
}
