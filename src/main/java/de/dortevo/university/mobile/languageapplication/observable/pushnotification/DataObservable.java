/*
 * Wraps each push-notification dao call in a Maybe, so the database work runs on the RxJava io
 * scheduler and only when the Maybe is subscribed. Each method builds a Callable around one dao
 * call. A value returned by the callable is emitted as success, a null becomes empty completion,
 * and a thrown exception becomes onError. The dao is fixed at construction, either passed in or
 * taken from the ApplicationDatabase, and every method shares it.
 */
package de.dortevo.university.mobile.languageapplication.observable.pushnotification;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.PushNotificationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final PushNotificationDao pushNotificationDao;

    public DataObservable(final PushNotificationDao pushNotificationDao) {
        this.pushNotificationDao = pushNotificationDao;
    }

    /**
     * The no-argument constructor takes the dao from the ApplicationDatabase instance and hands it
     * to the one-argument constructor.
     */
    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).pushNotificationDao());
    }

    /**
     * Nothing is queried at this call. The dao read happens on an io thread each time the returned
     * Maybe is subscribed, so subscribing again repeats the query.
     */
    public Maybe<List<PushNotification>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<PushNotification>>() {
            @Override
            public List<PushNotification> call() {
                return pushNotificationDao.fetchAll();
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<List<PushNotification>> fetchAllNotProcessed() {
        return Maybe.fromCallable(new Callable<List<PushNotification>>() {
            @Override
            public List<PushNotification> call() {
                return pushNotificationDao.fetchAllNotProcessed();
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<PushNotification> store(final PushNotification pushNotification) {
        return Maybe.fromCallable(new Callable<PushNotification>() {
            @Override
            public PushNotification call() {
                // The dao returns the row id it assigned, which the passed entity does not carry.
                final long id = pushNotificationDao.store(
                        pushNotification
                );

                // Builds a fresh entity with the returned id and every other field copied from the
                // input, so subscribers get the stored id without this code changing the caller's
                // object.
                return new PushNotification(
                        id,
                        pushNotification.title,
                        pushNotification.message,
                        pushNotification.options,
                        pushNotification.updatedAt,
                        pushNotification.processed
                );
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<PushNotification> update(final PushNotification pushNotification) {
        return Maybe.fromCallable(new Callable<PushNotification>() {
            @Override
            public PushNotification call() {
                pushNotificationDao.update(
                        pushNotification
                );

                // Emits the same instance that was passed in. Unlike store, no id or field is
                // refreshed from the database.
                return pushNotification;
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<PushNotification> delete(final PushNotification pushNotification) {
        return Maybe.fromCallable(new Callable<PushNotification>() {
            @Override
            public PushNotification call() {
                pushNotificationDao.delete(
                        pushNotification
                );

                // Emits the passed entity once the delete call has returned; if the dao throws,
                // subscribers get onError instead.
                return pushNotification;
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

}
