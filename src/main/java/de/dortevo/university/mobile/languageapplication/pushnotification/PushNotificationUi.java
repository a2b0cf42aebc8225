/*
 * Posts a built notification through the manager that NotificationManagerKeeper returns, with the
 * id taken from ChannelIndexKeeper.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification;

import androidx.core.app.NotificationCompat;

import de.dortevo.university.mobile.languageapplication.download.ChannelIndexKeeper;
import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper;

import org.jalvavo.instancefactory.Fi;

public class PushNotificationUi {
    private final NotificationManagerKeeper notificationManagerKeeper;

    public PushNotificationUi() {
        this(Fi.get(NotificationManagerKeeper.class));
    }

    public PushNotificationUi(final NotificationManagerKeeper notificationManagerKeeper) {
        this.notificationManagerKeeper = notificationManagerKeeper;
    }

    public void showNotification(NotificationCompat.Builder builder) {
        // On Android's NotificationManager, posting with an id that is already showing replaces
        // that notification instead of adding a second one.
        notificationManagerKeeper.get().notify(
                ChannelIndexKeeper.get(),
                builder.build()
        );
    }
}
