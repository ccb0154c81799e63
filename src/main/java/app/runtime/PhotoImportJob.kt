package app.runtime

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPhotoImportJob(
    host: GarsatixNativeAdapter,
    context: Context,
    data: Intent,
    callback: MethodChannel.Result,
) {
    // Any import exception goes to the error callback instead of propagating to the caller; a
    // cancellation of the caller is rethrown.
    runCatching {
        // The import runs on Dispatchers.IO, and the callbacks run back on the caller's context.
        withContext(Dispatchers.IO) {
            ImportDraftPhotos(host, context, data).run()
        }
    }.onSuccess { photos ->
        callback.success(
            mapOf(
                "accepted" to (photos.length() > 0),
                "surface" to "photo_picker",
                "message" to if (photos.length() > 0) {
                    "Фотографии добавлены в черновик"
                } else {
                    "Фотографии не выбраны"
                },
                "payload" to mapOf(
                    "photosJson" to photos.toString(),
                ),
            ),
        )
    }.onFailure {
        if (it is CancellationException) throw it
        callback.error("photo_import_failed", it.message, null)
    }
}
