/*
 * Lazily fetches the system NotificationManager and registers three notification channels with it:
 * general, progress and file moving. Channels are registered only through initialize, which
 * fetches the manager first because each channel method uses the field directly rather than
 * calling get. Below the configured minimum SDK level, initialize only fetches the manager and
 * creates no channels.
 */
package de.dortevo.university.mobile.languageapplication.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import org.jalvavo.instancefactory.Fi;

public final class NotificationManagerKeeper {
    /**
     * Channel ids that notifications are posted under; Android treats a changed id as a new
     * channel, so renaming one leaves the old channel registered on devices already set up.
     */
    public static final String CHANNEL_ID_GENERAL = "channelGeneral";
    public static final String CHANNEL_ID_PROGRESS = "channelProgress";
    public static final String CHANNEL_ID_FILE_MOVER = "FileMoveChannel";

    private final Context context;
    private final int currentSdkVersion;
    private final int minimumChannelSdkVersion;
    private NotificationManager notificationManager;

    /**
     * Takes the SDK levels as arguments instead of reading them here, which lets any pair of
     * levels drive the channel gating.
     */
    public NotificationManagerKeeper(final Context context, final int currentSdkVersion, final int minimumChannelSdkVersion) {
        this.context = context;
        this.currentSdkVersion = currentSdkVersion;
        this.minimumChannelSdkVersion = minimumChannelSdkVersion;
    }

    public NotificationManagerKeeper() {
        // Defaults to the running device's SDK level and Android O (API 26), the level where
        // NotificationChannel was introduced.
        this(Fi.get(ApplicationContext.class), Build.VERSION.SDK_INT, Build.VERSION_CODES.O);
    }

    /**
     * Created on the first call and cached; later calls return the same manager.
     */
    public NotificationManager get() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return this.notificationManager;
    }

    /**
     * Order matters: get fills notificationManager, and without it the channel methods below would
     * call createNotificationChannel on null.
     */
    public void initialize() {
        get();

        initializeGeneralNotificationChannel();
        initializeDownloadNotificationChannel();
        initializeFileMoverNotificationChannel();
    }

    private void initializeGeneralNotificationChannel() {
        // Returns before any NotificationChannel is built, since that class exists only from the
        // minimum level on; the same check guards the other two channel methods.
        if (currentSdkVersion < minimumChannelSdkVersion) {
            return;
        }

        /*
        Create the NotificationChannel
        */
        CharSequence name = context.getString(R.string.notification_channel_name_general);

        // Default importance with lights in the app's primary colour, no vibration and a badge;
        // the progress and file channels differ only in these settings.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_GENERAL, name, importance);

        /*
        Configure the notification channel
        */
        channel.setDescription(context.getString(R.string.notification_channel_description_general));

        channel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel.setLightColor(ContextCompat.getColor(context, R.color.ak_primary_color));

        channel.enableVibration(false);

        channel.setShowBadge(true);

        // Register the channel with the system.
        notificationManager.createNotificationChannel(channel);
    }

    private void initializeDownloadNotificationChannel() {
        if (currentSdkVersion < minimumChannelSdkVersion) {
            return;
        }

        /*
        Create the NotificationChannel
        */
        CharSequence name = context.getString(R.string.notification_channel_name_progress);

        // Low importance with lights and vibration off, so notifications on this channel arrive
        // without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_PROGRESS, name, importance);

        /*
        Configure the notification channel
        */
        channel.setDescription(context.getString(R.string.notification_channel_description_progress));

        channel.enableLights(false);

        channel.enableVibration(false);

        channel.setShowBadge(true);

        // Register the channel with the system.
        notificationManager.createNotificationChannel(channel);
    }

    private void initializeFileMoverNotificationChannel() {
        if (currentSdkVersion < minimumChannelSdkVersion) {
            return;
        }

        /*
        Create the NotificationChannel
        */
        CharSequence name = context.getString(R.string.notification_channel_name_file_moving);

        // Same default importance as the general channel, but it vibrates and has no lights.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_FILE_MOVER, name, importance);

        /*
        Configure the notification channel
        */
        channel.setDescription(context.getString(R.string.notification_channel_description_file_moving));

        channel.enableLights(false);

        channel.enableVibration(true);

        channel.setShowBadge(true);

        // Register the channel with the system.
        notificationManager.createNotificationChannel(channel);
    }
}
