package app.runtime

import Q0.A_2
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.withContext
import r0.k_2

suspend fun runProjectImportJob(
    host: GarsatixNativeAdapter,
    context: Context,
    treeUri: Uri,
    callback: k_2,
) {
    // Import failures are reported through the callback and never thrown.
    runCatching {
        // The import runs on A_2.b, and the result is handled back on the caller's context.
        withContext(A_2.b) {
            ImportProject(host, context, treeUri)
        }
    }.onSuccess { result ->
        callback.d(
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
        // The message may be null when the exception carries none.
        callback.a("project_import_failed", it.message, null)
    }
}
