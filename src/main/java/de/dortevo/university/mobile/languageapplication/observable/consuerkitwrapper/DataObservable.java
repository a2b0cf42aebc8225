/*
 * Runs ConsumerKitWrapperDao reads and writes inside Maybes built with fromCallable and subscribed
 * on the RxJava io scheduler. The database call therefore happens only when the Maybe is
 * subscribed, and on an io thread rather than the subscribing one.
 */
package de.dortevo.university.mobile.languageapplication.observable.consuerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final ConsumerKitWrapperDao consumerKitWrapperDao;

    public DataObservable(ConsumerKitWrapperDao consumerKitWrapperDao) {
        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).consumerKitWrapperDao());
    }

    //  returns the ConsumerKitWrapper object

    public Maybe<ConsumerKitWrapper> fetch() {
        return Maybe.fromCallable(
                new Callable<ConsumerKitWrapper>() {
                    @Override
                    public ConsumerKitWrapper call() {
                        // A null result from the dao completes the Maybe empty, which is how
                        // callers such as ensureLocalVersion see that no wrapper is stored.
                        return consumerKitWrapperDao.fetch();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    //  returns the stored ConsumerKitWrapper object

    public Maybe<ConsumerKitWrapper> store(final ConsumerKitWrapper consumerKitWrapper) {
        return Maybe.fromCallable(
                new Callable<ConsumerKitWrapper>() {
                    @Override
                    public ConsumerKitWrapper call() {
                        consumerKitWrapperDao.store(consumerKitWrapper);
                        // The same instance that was passed in is emitted after the write, so the
                        // caller continues with the values it supplied.
                        return consumerKitWrapper;
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
