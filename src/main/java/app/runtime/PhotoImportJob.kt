package app.runtime

import Q0.A_2
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.withContext
import r0.k_2

suspend fun runPhotoImportJob(
    host: GarsatixNativeAdapter,
    context: Context,
    data: Intent,
    callback: k_2,
) {
    // Any import exception goes to the error callback instead of propagating to the caller.
    runCatching {
        // The import runs on A_2.b, and the callbacks run back on the caller's context.
        withContext(A_2.b) {
            ImportDraftPhotos(host, context, data)
        }
    }.onSuccess { photos ->
        callback.d(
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
        callback.a("photo_import_failed", it.message, null)
    }
}
