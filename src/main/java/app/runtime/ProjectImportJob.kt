package app.runtime

import android.content.Context
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runProjectImportJob(
    host: GarsatixNativeAdapter,
    context: Context,
    treeUri: Uri,
    callback: MethodChannel.Result,
) {
    // Import failures are reported through the callback and never thrown; a cancellation of the
    // caller is rethrown.
    runCatching {
        // The import runs on Dispatchers.IO, and the result is handled back on the caller's context.
        withContext(Dispatchers.IO) {
            ImportProject(host, context, treeUri).run()
        }
    }.onSuccess { result ->
        callback.success(
            mapOf(
                "accepted" to true,
                "surface" to "project_picker",
                "message" to "Папка проекта импортирована",
                "payload" to mapOf(
                    "displayName" to result.displayName,
                    "displayPath" to result.displayPath,
                    "sourceUri" to result.sourceUri,
                    "importPath" to result.importPath,
                    "fileCount" to result.fileCount.toString(),
                ),
            ),
        )
    }.onFailure {
        if (it is CancellationException) throw it
        // The message may be null when the exception carries none.
        callback.error("project_import_failed", it.message, null)
    }
}
