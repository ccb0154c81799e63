/*
 * Runs handleNativeMethod for one Flutter method call off the main thread and answers the call's
 * result exactly once, with the handler's value on success or a native_adapter_error otherwise.
 */
package app.runtime

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runNativeAdapterJob(
    callback: MethodChannel.Result,
    host: GarsatixNativeAdapter,
    context: Context,
    call: MethodCall,
) {
    // Handler exceptions become a native_adapter_error callback rather than propagating; a
    // cancellation of the caller is rethrown.
    runCatching {
        // Only the handler runs on Dispatchers.IO; once withContext returns, the callbacks run on
        // the caller's context.
        withContext(Dispatchers.IO) {
            handleNativeMethod(
                context,
                call,
            )
        }
    }.onSuccess {
        callback.success(it)
    }.onFailure {
        if (it is CancellationException) throw it
        callback.error("native_adapter_error", it.message, null)
    }
}
