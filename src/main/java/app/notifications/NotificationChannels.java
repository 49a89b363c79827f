package app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebSettings;

/**
 * API 26+ helpers: the native-push notification channel and its builder, and the web settings
 * that exist from API 26.
 */
public final class NotificationChannels {
    public static final String CHANNEL_ID = "welriza_native_push";
    public static final String CHANNEL_NAME = "Notifications";

    private NotificationChannels() {
    }

    public static void initialize() {
    }

    public static NotificationChannel buildChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        // Title and body stay hidden on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }

    public static void applyGroup(NotificationChannel channel) {
    }

    public static void applyDefaults(NotificationChannel channel) {
    }

    public static Notification.Builder builderFor(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static void applyApi26Settings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
