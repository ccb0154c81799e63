package util;

import android.app.NotificationChannel;

/** app.platform.ProcessUtils under the names RunnerForegroundService calls. */
public final class ProcessUtils {
    public static final String CHANNEL_ID = app.platform.ProcessUtils.CHANNEL_ID;

    private ProcessUtils() {
    }

    public static void prepare() {
        app.platform.ProcessUtils.ensureNotificationChannelGroup();
    }

    public static NotificationChannel buildChannel() {
        return app.platform.ProcessUtils.buildNotificationChannel();
    }
}
