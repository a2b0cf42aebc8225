/*
 * Builds and updates the system notification for one downloader. initializeNotifications must run
 * before any progress method because it creates the manager and the builder. Each progress method
 * only rewrites the builder's icon, title, text and bar, and notifyManager posts the result only
 * while the application is in the background. Each instance takes its own notification id from
 * ChannelIndexKeeper, so several downloaders show separate notifications on the same channel.
 */
package de.dortevo.university.mobile.languageapplication.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ApplicationManager;
import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Inject;
import org.jalvavo.instancefactory.InstanceFactory;
import org.jalvavo.instancefactory.ManualInjectOnly;

@ManualInjectOnly
public class DownloaderUi {


    @Inject
    private final ApplicationManager applicationManager = null;

    @Inject
    private final NotificationManagerKeeper notificationManagerKeeper = null;

    @Inject(type = ApplicationContext.class)
    private final WeakReference<Context> context = null;


    /**
     * Taken once at construction, giving ids 0, 1, 2 and so on until ChannelIndexKeeper.reset.
     */
    private final int channelIndex = ChannelIndexKeeper.get();


    private String title;

    protected NotificationManager manager;

    protected NotificationCompat.Builder builder;


    public DownloaderUi() {
        super();

        InstanceFactory.inject(this);
    }


    public void initialize(final String title) {
        this.title = title;
    }

    public void initializeNotifications() {
        manager = notificationManagerKeeper.get();

        final Intent i = new Intent(context.get(), DownloadsActivity.class);

        i.addFlags(IntentParameters.CLEAR_BACK_STACK);

        // Android requires an explicit mutability flag on a PendingIntent, and FLAG_UPDATE_CURRENT
        // updates any matching existing intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.get(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Every instance uses the same channel id; channelIndex is the notification id passed to
        // notify, not a channel.
        builder = new NotificationCompat.Builder(context.get(), "channelProgress")
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    public void progressInitializing() {
        builder
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.downloader_title), title))
                .setContentText(String.format(context.get().getString(R.string.downloader_message_initializing)))
                ;
    }

    public void progressDownloading(final int current, final int total) {
        builder
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.downloader_title), title))
                .setContentText(String.format(context.get().getString(R.string.downloader_message_progress), current, total, (float)current / total * 100F))
                .setProgress(total, current, false)
                ;
    }

    public void progressComplete() {
        builder
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.downloader_title), title))
                .setContentText(String.format(context.get().getString(R.string.downloader_message_complete)))
                .setProgress(1, 1, false)
                ;
    }

    public void progressFail() {
        builder
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.downloader_title), title))
                .setContentText(String.format(context.get().getString(R.string.downloader_message_fail)))
                .setProgress(1, 1, false)
                ;
    }

    public void progressCancel() {
        builder
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setContentTitle(String.format(context.get().getString(R.string.downloader_title), title))
                .setContentText(String.format(context.get().getString(R.string.downloader_message_cancel)))
                .setProgress(1, 1, false)
                ;
    }

    public void notifyManager() {
        // In the foreground nothing is posted, but the builder keeps being updated, so the next
        // background post shows the latest state.
        if (applicationManager.isApplicationInBackground()) {
            manager.notify(channelIndex, builder.build());
        }
    }


}
