/*
 * Hosts the Flutter UI and gives it an app-update path. configureFlutterEngine registers
 * GarsatixNativeAdapter and routes the garsatix/app_update channel to an ApkChannelHandler built
 * with this activity. enqueueDownload asks DownloadManager to fetch an APK into garsatix-updates
 * under the app's external Downloads directory and returns the id and the expected path.
 * queryDownload turns that id's row into a status map, and installApk hands a file on disk to the
 * system installer.
 */
package ai.garsatix.mobile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import app.runtime.GarsatixNativeAdapter
import channel.ApkChannelHandler
import java.io.File

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(GarsatixNativeAdapter())
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_UPDATE_CHANNEL)
            .setMethodCallHandler(ApkChannelHandler(this))
    }

    /**
     * Returns one true flag naming the screen opened; after openedSettings no installer was
     * started, so a caller must call again once the user grants the permission.
     */
    fun installApk(apkPath: String): Map<String, Any> {
        // From Android 8.0 the per-app install-unknown-apps permission is needed; without it only
        // this package's settings page opens and apkPath is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return mapOf("openedSettings" to true)
        }

        val file = File(apkPath)
        // A missing path or a directory fails with IllegalArgumentException before any URI is
        // built.
        require(file.isFile) { "APK file does not exist: $apkPath" }

        // The authority must match a FileProvider declared as packageName.fileprovider whose paths
        // include this file, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file,
        )

        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
        return mapOf("openedInstaller" to true)
    }

    /**
     * fileName is used unchanged as a path segment, e.g. app.apk gives
     * .../Download/garsatix-updates/app.apk; the file exists there only once the download has
     * written it.
     */
    fun enqueueDownload(url: String, fileName: String): Map<String, Any> {
        // Null when external storage is unavailable, which is turned into an exception before
        // anything is enqueued.
        val downloadsDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("External downloads directory is unavailable")

        val targetDirectory = File(downloadsDirectory, "garsatix-updates")
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs()
        }

        val targetFile = File(targetDirectory, fileName)
        // A leftover file from an earlier download is removed so the returned path does not name
        // stale contents.
        if (targetFile.exists()) {
            targetFile.delete()
        }

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The relative destination must stay in step with targetDirectory, because both resolve to
        // garsatix-updates/fileName under this app's external Downloads directory.
        val id = downloadManager.enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle("Garsatix update")
                .setDescription(fileName)
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "garsatix-updates/$fileName",
                ),
        )

        return mapOf(
            "id" to id,
            "path" to targetFile.absolutePath,
        )
    }

    /**
     * An unknown id and a null cursor both give only status missing, with no other keys.
     */
    fun queryDownload(id: Long): Map<String, Any?> {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(id)) ?: return mapOf(
            "status" to "missing",
        )

        // use closes the cursor on every return, including the early missing one.
        cursor.use {
            if (!it.moveToFirst()) {
                return mapOf("status" to "missing")
            }

            val statusCode = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val bytesDownloaded =
                it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalBytes =
                it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val localUri =
                it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            // Passed through raw; DownloadManager gives it meaning only for paused and failed
            // downloads.
            val reason =
                it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))

            // Any status outside the five known constants maps to unknown.
            val statusName = when (statusCode) {
                DownloadManager.STATUS_PENDING -> "pending"
                DownloadManager.STATUS_RUNNING -> "running"
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_SUCCESSFUL -> "successful"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "unknown"
            }

            return mapOf(
                "status" to statusName,
                "bytesDownloaded" to bytesDownloaded,
                "totalBytes" to totalBytes,
                "localUri" to localUri,
                "path" to localUri?.let(Uri::parse)?.path,
                "reason" to reason,
            )
        }
    }

    companion object {
        const val NO_FLAGS = 0
        /**
         * The Dart side must use this same name, or its update calls reach no handler.
         */
        const val APP_UPDATE_CHANNEL = "garsatix/app_update"
    }
}
