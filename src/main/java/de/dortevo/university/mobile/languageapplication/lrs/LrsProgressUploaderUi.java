/*
 * Shows an upload run as one progress notification. initializeNotifications sets up the manager
 * and a builder whose tap opens MainActivity. Each progress method rewrites the builder's icon,
 * title, text and bar, and notifyManager posts the current state. Every post uses the same id,
 * channelIndex, so each one updates the same notification. initializeNotifications has to run
 * before any other method, since builder and manager are set only there.
 */
package de.dortevo.university.mobile.languageapplication.lrs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.download.ChannelIndexKeeper;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class LrsProgressUploaderUi {
    protected NotificationCompat.Builder builder;
    protected NotificationManager manager;

    private final NotificationManagerKeeper notificationManagerKeeper;
    /**
     * Held weakly and read again on every call, so this class does not keep the Context alive;
     * get() returns null once it has been collected.
     */
    private final WeakReference<Context> context;
    private final int channelIndex;

    public LrsProgressUploaderUi(final NotificationManagerKeeper notificationManagerKeeper, final Context context) {
        this.notificationManagerKeeper = notificationManagerKeeper;
        this.context = new WeakReference<>(context);
        // Taken once per instance and used as the notification id in notifyManager.
        this.channelIndex = ChannelIndexKeeper.get();
    }

    public LrsProgressUploaderUi() {
        this(Fi.get(NotificationManagerKeeper.class), Fi.get(ApplicationContext.class));
    }

    public void initializeNotifications() {
        this.manager = notificationManagerKeeper.get();

        Intent launchIntent = new Intent(context.get(), MainActivity.class);
        launchIntent.addFlags(IntentParameters.CLEAR_BACK_STACK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a matching existing
        // PendingIntent; FLAG_IMMUTABLE states the mutability explicitly, which newer Android
        // versions require.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context.get(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce keeps later updates of the notification silent, and setAutoCancel
        // removes it when the user taps it.
        this.builder = new NotificationCompat.Builder(context.get(), "channelProgress")
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(launchPendingIntent);
    }

    public void progressInitializing() {
        this.builder
                .setSmallIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.lrs_sync_title)))
                .setContentText(String.format(context.get().getString(R.string.lrs_sync_initializing)));
    }

    public void progressDownloading(int index, int total) {
        this.builder
                .setSmallIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.lrs_sync_title)))
                .setContentText(String.format(context.get().getString(R.string.lrs_sync_progress), (index), total, ((float)index) / total * 100))
                .setProgress(total, index, false);
    }

    /**
     * The finished states set the bar to 1 of 1, so it shows full whatever the entry count was.
     */
    public void progressComplete() {
        this.builder
                .setSmallIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.lrs_sync_title)))
                .setContentText(String.format(context.get().getString(R.string.lrs_sync_complete)))
                .setProgress(1, 1, false);
    }

    public void progressCompleteWithErrors() {
        this.builder
                .setSmallIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.lrs_sync_title)))
                .setContentText(String.format(context.get().getString(R.string.lrs_sync_complete_with_errors)))
                .setProgress(1, 1, false);
    }

    public void progressFail() {
        this.builder
                .setSmallIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.lrs_sync_title)))
                .setContentText(String.format(context.get().getString(R.string.lrs_sync_fail)))
                .setProgress(1, 1, false);
    }

    public void notifyManager() {
        // Posting again with the same id replaces the previous notification, so successive
        // progress calls update one entry in the shade.
        this.manager.notify(channelIndex, this.builder.build());
    }
}
