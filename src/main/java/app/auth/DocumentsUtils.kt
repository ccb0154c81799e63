package app.auth

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat

/** The permission check NativeAdapterHandler makes before it posts a notification. */
object DocumentsUtils {
    /** PackageManager.PERMISSION_GRANTED (0) when the app may post notifications. */
    fun notificationPermission(context: Context): Int =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
}
