/*
 * Callback that stores the given value as a MethodChannel.Result in one of two result fields of
 * the target adapter, chosen by kind, and returns Unit.
 */
package app.runtime;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateSetter implements Function1<Object, Object> {
    public final int kind;
    public final GarsatixNativeAdapter target;

    public StateSetter(GarsatixNativeAdapter target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            // Kind 0 (sync picker) sets syncPickerResult. Any other kind (project picker) sets projectPickerResult.
            case 0:
                // The cast throws ClassCastException for a value that is not a Result, while null
                // is stored as-is.
                this.target.syncPickerResult = (MethodChannel.Result) value;
                break;
            default:
                this.target.projectPickerResult = (MethodChannel.Result) value;
                break;
        }
        return Unit.INSTANCE;
    }
}
