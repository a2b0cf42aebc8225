/*
 * Keeps notifications cleared while the app is in the foreground. Each start subscribes to
 * applicationManager.applicationInBackground, and whenever it emits false, all notifications are
 * cancelled through notificationManagerKeeper.get(). The service cannot be bound; removing the
 * task stops it, and onDestroy releases the subscriptions.
 */
package de.dortevo.university.mobile.languageapplication.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.dortevo.university.mobile.languageapplication.management.ApplicationManager;
import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import org.jalvavo.instancefactory.Fi;

public class DownloadUiFocusService extends Service {

    private final ApplicationManager applicationManager;
    private final NotificationManagerKeeper notificationManagerKeeper;

    private final CompositeDisposable compositeDisposable;

    public DownloadUiFocusService() {
        this(Fi.<ApplicationManager>get(ApplicationManager.class),
                Fi.<NotificationManagerKeeper>get(NotificationManagerKeeper.class));
    }

    public DownloadUiFocusService(final ApplicationManager applicationManager,
                                  final NotificationManagerKeeper notificationManagerKeeper) {
        this.applicationManager = applicationManager;
        this.notificationManagerKeeper = notificationManagerKeeper;

        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Each start command adds one more subscription to compositeDisposable, and none is removed
     * before onDestroy; returning the superclass result keeps the platform's default restart mode.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        compositeDisposable.add(
                applicationManager.applicationInBackground.subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean applicationInBackground) {
                        if (!applicationInBackground) {
                            notificationManagerKeeper
                                    .get()
                                    .cancelAll();
                        }
                    }
                })
        );

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Clearing here disposes every subscription made in onStartCommand, so notifications stop
     * being cancelled once the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.clear();
    }
}
