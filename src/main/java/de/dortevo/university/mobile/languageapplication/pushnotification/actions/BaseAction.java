/*
 * Template for push-notification actions. execute runs the subclass's handleAction, sets the
 * processed flag, then writes the notification back through the observable. The write is
 * subscribed on the io scheduler with an eight-second timeout, so execute returns before it
 * completes. Its result or error is used only to dispose the subscription.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification.actions;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationCallback;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public abstract class BaseAction {
    private final PushNotificationObservable pushNotificationObservable;

    /**
     * Protected so subclasses can report completion from inside handleAction.
     */
    protected final PushNotificationCallback pushNotificationCallback;

    public BaseAction(PushNotificationObservable pushNotificationObservable, PushNotificationCallback pushNotificationCallback) {
        this.pushNotificationObservable = pushNotificationObservable;

        this.pushNotificationCallback = pushNotificationCallback;
    }

    /**
     * Order matters: processed is set only after handleAction returns, so an exception there skips
     * both marking and persisting.
     */
    public void execute(PushNotification pushNotification) {
        handleAction(pushNotification);

        modifyPushNotification(pushNotification);
        updatePushNotification(pushNotification);
    }

    protected abstract void handleAction(PushNotification pushNotification);

    protected void modifyPushNotification(PushNotification pushNotification) {
        pushNotification.processed = true;
    }

    protected void updatePushNotification(PushNotification pushNotification) {
        final CompositeDisposable compositeDisposable = new CompositeDisposable();

        // Both consumers only dispose, so a failed or timed-out write is reported nowhere.
        compositeDisposable.add(
            pushNotificationObservable.update(pushNotification)
                .timeout(MAX_EXECUTION_TIME, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PushNotification>() {
                    @Override
                    public void accept(PushNotification pushNotification) throws Throwable {
                        compositeDisposable.dispose();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        compositeDisposable.dispose();
                    }
                })
        );
    }

    private static final int MAX_EXECUTION_TIME = 8;
}
