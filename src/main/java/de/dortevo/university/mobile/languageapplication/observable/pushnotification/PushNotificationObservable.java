/*
 * Passes every push-notification operation straight to a DataObservable and adds no logic of its
 * own. The returned Maybe values therefore keep its lazy evaluation, io scheduling and
 * empty-on-null behaviour. The one-argument constructor accepts any DataObservable instance.
 */
package de.dortevo.university.mobile.languageapplication.observable.pushnotification;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class PushNotificationObservable {

    private final DataObservable dataObservable;

    public PushNotificationObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public PushNotificationObservable() {
        this(Fi.get(DataObservable.class));
    }

    public Maybe<List<PushNotification>> fetchAll() {
        return dataObservable.fetchAll();
    }

    /**
     * Filtering for unprocessed notifications happens in the dao query, not in this class.
     */
    public Maybe<List<PushNotification>> fetchAllNotProcessed() {
        return dataObservable.fetchAllNotProcessed();
    }

    public Maybe<PushNotification> store(final PushNotification pushNotification) {
        return dataObservable.store(pushNotification);
    }

    public Maybe<PushNotification> update(final PushNotification pushNotification) {
        return dataObservable.update(pushNotification);
    }

    public Maybe<PushNotification> delete(final PushNotification pushNotification) {
        return dataObservable.delete(pushNotification);
    }

}
