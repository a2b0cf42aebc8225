/*
 * Fallback action for any push whose options name no recognised action. It posts a notification
 * whatever the app's state, and a tap on it opens MainActivity. It then fires the shared callback,
 * before BaseAction marks and persists the notification.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationCallback;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationUi;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class DefaultMessageAction extends BaseAction {
    /**
     * Held weakly, so this action does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private final WeakReference<Context> context;
    private final PushNotificationUi pushNotificationUi;

    public DefaultMessageAction(PushNotificationCallback pushNotificationCallback) {
        this(
            Fi.get(ApplicationContext.class),
            Fi.get(PushNotificationUi.class),
            Fi.get(PushNotificationObservable.class),
            pushNotificationCallback
        );
    }

    /**
     * Takes every collaborator explicitly; the one-argument constructor delegates here.
     */
    public DefaultMessageAction(
            Context context,
            PushNotificationUi pushNotificationUi,
            PushNotificationObservable pushNotificationObservable,
            PushNotificationCallback pushNotificationCallback
    ) {
        super(pushNotificationObservable, pushNotificationCallback);

        this.context = new WeakReference<>(context);
        this.pushNotificationUi = pushNotificationUi;
    }

    @Override
    protected void handleAction(PushNotification pushNotification) {
        showNotificationWithMessage(pushNotification.title, pushNotification.message);

        // Fires after the notification is posted; with the manager's callback, this sets EXECUTED.
        pushNotificationCallback.executed();
    }

    private void showNotificationWithMessage(final String title, final String message) {
        Intent intent = new Intent(context.get(), MainActivity.class);
        // Adding IntentParameters.CLEAR_BACK_STACK gives the tap the same launch flags as the
        // content-update notification.
        intent.addFlags(IntentParameters.CLEAR_BACK_STACK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras. FLAG_IMMUTABLE keeps the receiving side from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context.get(),
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Unlike the update actions, this adds BigTextStyle, so the expanded notification shows
        // the whole message while setContentText supplies the collapsed single line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context.get(),
            "channelGeneral"
        )
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        pushNotificationUi.showNotification(builder);
    }
}
