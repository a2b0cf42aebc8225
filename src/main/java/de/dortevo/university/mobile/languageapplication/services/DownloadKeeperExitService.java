/*
 * An unbound service that acts only when the app's task is removed: it then cancels every
 * notification reachable through notificationManagerKeeper.get() and stops itself.
 */
package de.dortevo.university.mobile.languageapplication.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper;

import org.jalvavo.instancefactory.Fi;

public class DownloadKeeperExitService extends Service {

    private final NotificationManagerKeeper notificationManagerKeeper;

    public DownloadKeeperExitService() {
        this(Fi.<NotificationManagerKeeper>get(NotificationManagerKeeper.class));
    }

    public DownloadKeeperExitService(final NotificationManagerKeeper notificationManagerKeeper) {
        this.notificationManagerKeeper = notificationManagerKeeper;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Notifications are cancelled before stopSelf, so they are cleared before the service shuts
     * down.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        notificationManagerKeeper
                .get()
                .cancelAll();
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
