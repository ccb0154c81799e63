package app.runtime

import Q0.A_2
import Y.e_2
import android.content.Context
import kotlinx.coroutines.withContext
import r0.k_2

suspend fun runNativeAdapterJob(
    callback: k_2,
    host: GarsatixNativeAdapter,
    activity: Context,
    platformDeviceMap: e_2,
) {
    // Handler exceptions become a native_adapter_error callback rather than propagating.
    runCatching {
        withContext(A_2.b) {
            NativeAdapterHandler(
                host = host,
                activity = activity,
                platformDeviceMap = platformDeviceMap,
            )
        }
    }.onSuccess {
        // The handler's result is forwarded unchanged.
        callback.d(it)
    }.onFailure {
        callback.a("native_adapter_error", it.message, null)
    }
}
