/*
 * Receives Firebase Cloud Messaging callbacks and passes each message that has a usable title,
 * body and data payload to PushNotificationActionManager. Token refreshes are only noted and are
 * not forwarded anywhere.
 */
package de.dortevo.university.mobile.languageapplication.services;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationActionManager;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class PushNotificationService extends FirebaseMessagingService {
    private final PushNotificationActionManager pushNotificationActionManager;

    public PushNotificationService() {
        this(
            Fi.get(PushNotificationActionManager.class)
        );
    }

    public PushNotificationService(
        final PushNotificationActionManager pushNotificationActionManager
    ) {
        this.pushNotificationActionManager = pushNotificationActionManager;
    }

    /**
     * Title and body come from the notification payload when one is present, otherwise from the
     * title and body entries of the data map. A notification whose title or body is null does not
     * fall back to the data map.
     */
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final RemoteMessage.Notification messageNotification = remoteMessage.getNotification();
        final Map<String, String> data = remoteMessage.getData();

        final String title;

        if (messageNotification != null) {
            title = messageNotification.getTitle();
        } else if (data != null) {
            title = data.get("title");
        } else {
            title = null;
        }

        final String body;

        if (messageNotification != null) {
            body = messageNotification.getBody();
        } else if (data != null) {
            body = data.get("body");
        } else {
            body = null;
        }

        // Messages are dropped silently unless title and body are non-empty and the data map has
        // at least one entry. A notification-only message with an empty data map therefore never
        // reaches the manager.
        if (
            title != null && !title.isEmpty() &&
            body != null && !body.isEmpty() &&
            data != null && data.size() > 0
        ) {
            pushNotificationActionManager.handle(title, body, data);
        }
    }

    /**
     * Beyond the superclass call, the new token is not passed to any other component here.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // the token itself is not logged
        Rafter.I(
            "PushNotificationService",
            "onNewToken",
            "New Firebase Token received"
        );
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
