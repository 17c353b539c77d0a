/*
 * A factory and setters for notification channels: create a channel at one of three importance
 * levels, then apply the settings before it is registered with NotificationManager. After
 * registration the system keeps the user's choices and ignores most changes the app makes.
 */
package notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Builds the three event channels; the ids are NotificationUtils' CHANNEL_* constants. */
public final class NotificationChannels {

    private NotificationChannels() {}

    /** Nothing to prepare on the API levels this app runs on (26 and later). */
    public static void prepareChannel() {
    }

    public static NotificationChannel createUrgentChannel(String name) {
        // High importance lets these events appear as heads-up notifications.
        return new NotificationChannel("ixvoro-urgent", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createDefaultChannel(String name) {
        return new NotificationChannel("ixvoro-default", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createQuietChannel(String name) {
        // Low importance posts without sound.
        return new NotificationChannel("ixvoro-quiet", name, NotificationManager.IMPORTANCE_LOW);
    }

    /** Urgent events also vibrate. */
    public static void configureUrgentChannel(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** Uses the light colour set on the channel. */
    public static void applyLightSettings(NotificationChannel channel) {
        channel.enableLights(true);
    }

    /** Badges the launcher icon; the lock screen shows the redacted public version. */
    public static void applyCommonSettings(NotificationChannel channel) {
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
