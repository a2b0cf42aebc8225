/*
 * Takes an incoming push notification, stores it, runs the action its options name, and publishes
 * progress through the status subject. handle sets PROCESSING and stores the notification under an
 * eight-second timeout. On success it builds an action from the options map and executes it. The
 * action calls the shared callback, which sets EXECUTED, and COMPLETE follows once the action
 * returns. A timeout or a storage error sets FAILED instead.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.ApplicationUpdateAction;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.BaseAction;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.ContentUpdateAction;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.DefaultMessageAction;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.ResetCacheAction;
import de.dortevo.university.mobile.languageapplication.pushnotification.actions.ResetSelectedSubjectAction;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class PushNotificationActionManager {
    /**
     * Seconds allowed for storing the notification before the timeout ends the stream with an
     * error.
     */
    public static final int MAX_EXECUTION_TIME = 8;

    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_EXECUTED = 4;

    private final PushNotificationObservable pushNotificationObservable;
    private final PushNotificationCallback pushNotificationCallback;

    /**
     * Being a BehaviorSubject, it hands each new subscriber the latest status first, starting with
     * STATUS_EMPTY.
     */
    public final BehaviorSubject<Integer> status;

    public PushNotificationActionManager() {
        this(Fi.get(PushNotificationObservable.class));
    }

    public PushNotificationActionManager(final PushNotificationObservable pushNotificationObservable) {
        this.pushNotificationObservable = pushNotificationObservable;
        this.status = BehaviorSubject.createDefault(STATUS_EMPTY);

        // One callback is shared by every action this manager creates. The shown actions call it
        // at the end of handleAction, before BaseAction marks and persists the notification.
        this.pushNotificationCallback = new PushNotificationCallback() {
            @Override
            public void executed() {
                status.onNext(STATUS_EXECUTED);
            }
        };
    }

    public void handle(String title, String message, Map<String, String> optionsMap) {
        status.onNext(STATUS_PROCESSING);

        // Each call gets its own disposable, disposed inside both consumers once a result or error
        // arrives, so one call's disposal never cancels another's stream.
        final CompositeDisposable compositeDisposable = new CompositeDisposable();

        // There is no observeOn, so the consumers run on whichever thread delivers the result or
        // the timeout; subscribeOn only moves the storing work onto the io scheduler.
        compositeDisposable.add(
            pushNotificationObservable.store(new PushNotification(title, message, optionsMap))
                .timeout(MAX_EXECUTION_TIME, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PushNotification>() {
                    @Override
                    public void accept(PushNotification pushNotification) throws Throwable {
                        // The action runs synchronously here, so EXECUTED is already set before
                        // COMPLETE is published; only BaseAction's write of the processed flag may
                        // still be pending.
                        executeAction(pushNotification);

                        compositeDisposable.dispose();

                        status.onNext(STATUS_COMPLETE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        compositeDisposable.dispose();

                        status.onNext(STATUS_FAILED);
                    }
                })
        );
    }

    private void executeAction(PushNotification pushNotification) {
        getAction(pushNotification.getOptionsMap())
            .execute(pushNotification);
    }

    private BaseAction getAction(Map<String, String> optionsMap) {
        try {
            // If the map is null or has no action key, the call inside the try throws, and the
            // catch falls back to DefaultMessageAction. Unknown names fall back too; for example,
            // action=resetCache selects ResetCacheAction.
            final String actionName = optionsMap.get(OPTION_KEY_ACTION);

            if (actionName.equals(ApplicationUpdateAction.ACTION)) {
                return new ApplicationUpdateAction(pushNotificationCallback);
            } else if (actionName.equals(ContentUpdateAction.ACTION)) {
                return new ContentUpdateAction(pushNotificationCallback);
            } else if (actionName.equals("resetCache")) {
                return new ResetCacheAction(pushNotificationCallback);
            } else if (actionName.equals("resetSelectedSubject")) {
                return new ResetSelectedSubjectAction(pushNotificationCallback);
            } else {
                return new DefaultMessageAction(pushNotificationCallback);
            }
        } catch (Exception e) {
            return new DefaultMessageAction(pushNotificationCallback);
        }
    }

    private static final String OPTION_KEY_ACTION = "action";
}
