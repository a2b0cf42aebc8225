/*
 * Handles a push that announces new content. In the background, it posts a notification whose tap
 * opens DownloadsActivity. In the foreground, it opens DownloadsActivity at once. After either
 * path the shared callback fires, and BaseAction then marks and persists the notification as
 * processed.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ApplicationManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationCallback;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationUi;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class ContentUpdateAction extends BaseAction {
    public static final String ACTION = "contentUpdate";

    /**
     * Held weakly, so this action does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private final WeakReference<Context> context;
    private final ApplicationManager applicationManager;
    private final PushNotificationUi pushNotificationUi;
    private final MessageCenter messageCenter;

    public ContentUpdateAction(PushNotificationCallback pushNotificationCallback) {
        this(
            Fi.get(ApplicationContext.class),
            Fi.get(ApplicationManager.class),
            Fi.get(PushNotificationUi.class),
            Fi.get(MessageCenter.class),
            Fi.get(PushNotificationObservable.class),
            pushNotificationCallback
        );
    }

    /**
     * Takes every collaborator explicitly; the one-argument constructor delegates here.
     */
    public ContentUpdateAction(
            Context context,
            ApplicationManager applicationManager,
            PushNotificationUi pushNotificationUi,
            MessageCenter messageCenter,
            PushNotificationObservable pushNotificationObservable,
            PushNotificationCallback pushNotificationCallback
    ) {
        super(pushNotificationObservable, pushNotificationCallback);

        this.context = new WeakReference<>(context);
        this.applicationManager = applicationManager;
        this.pushNotificationUi = pushNotificationUi;
        this.messageCenter = messageCenter;
    }

    @Override
    protected void handleAction(PushNotification pushNotification) {
        if (applicationManager.isApplicationInBackground()) {
            showUpdateAppNotification(pushNotification.title, pushNotification.message);
        } else {
            Intent intent = new Intent(context.get(), DownloadsActivity.class);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, and here the context is whatever was passed in, by default
            // the ApplicationContext instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.get().startActivity(intent);
        }

        // Fires after the activity start or the notification post; with the manager's callback,
        // this sets EXECUTED.
        pushNotificationCallback.executed();
    }

    /**
     * A tap opens DownloadsActivity, where the foreground path goes too.
     */
    private void showUpdateAppNotification(final String title, final String message) {
        Intent intent = new Intent(context.get(), DownloadsActivity.class);
        // The tap path adds IntentParameters.CLEAR_BACK_STACK, while the foreground path uses
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(IntentParameters.CLEAR_BACK_STACK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras. FLAG_IMMUTABLE stops the receiving side from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context.get(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel, icon and alert settings match the other actions. setOnlyAlertOnce keeps a
        // re-posted notification silent while it is still showing, and setAutoCancel removes it
        // when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.get(),
                "channelGeneral"
        )
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message);

        pushNotificationUi.showNotification(builder);
    }
}
