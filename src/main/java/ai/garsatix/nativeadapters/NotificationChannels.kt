package ai.garsatix.nativeadapters

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The one notification channel of the app: task notifications and the runner's foreground
 * notification are posted on it.
 */
object NotificationChannels {
    const val CHANNEL_ID = "garsatix_agent"

    /** The channel belongs to no group, so there is nothing to create before it. */
    @JvmStatic
    fun ensureNotificationChannelGroup() {
    }

    @JvmStatic
    fun buildNotificationChannel(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "Garsatix", NotificationManager.IMPORTANCE_DEFAULT)
}
