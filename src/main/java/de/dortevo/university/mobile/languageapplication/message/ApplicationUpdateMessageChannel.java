/*
 * Carries push notifications about an application update through a replaying subject, using one
 * shared placeholder notification to mean that nothing is pending.
 */
package de.dortevo.university.mobile.languageapplication.message;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashMap;

public class ApplicationUpdateMessageChannel extends MessageChannel<PushNotification> {
    /**
     * Placeholder the subject starts with and returns to on reset; observers of observable never
     * receive it.
     */
    private static final PushNotification EMPTY = new PushNotification(
            null,
            null,
            new HashMap<String, String>()
    );

    @Override
    protected BehaviorSubject<PushNotification> source() {
        return BehaviorSubject.createDefault(EMPTY);
    }

    @Override
    public Observable<PushNotification> observable() {
        return source.filter(new Predicate<PushNotification>() {
            @Override
            public boolean test(PushNotification data) {
                // Compares by reference, so only this exact placeholder instance is dropped; a
                // separately built notification with the same empty contents still gets through.
                return data != EMPTY;
            }
        });
    }

    @Override
    public void notify(PushNotification data) {
        source.onNext(data);
    }

    @Override
    public void reset() {
        source.onNext(EMPTY);
    }
}
