/*
 * Runs ConsumerKitWrapperDao reads and writes lazily on RxJava's io scheduler and exposes each one
 * as a Maybe. A read that returns null completes empty, and an exception thrown by the DAO arrives
 * as an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final ConsumerKitWrapperDao                             consumerKitWrapperDao;

    public DataObservable(
            final ConsumerKitWrapperDao consumerKitWrapperDao
    ) {
        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    /**
     * Takes the DAO from the ApplicationDatabase instance that Fi.get supplies.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class)
                        .consumerKitWrapperDao()
        );
    }

    /**
     * Nothing touches the DAO until subscription, and each subscription runs a fresh lookup for
     * the tag.
     */
    public Maybe<ConsumerKitWrapper> fetch(final String tag) {
        return Maybe.fromCallable(
                new Callable<ConsumerKitWrapper>() {
                    @Override
                    public ConsumerKitWrapper call() {
                        return consumerKitWrapperDao.fetch(tag);
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Once the DAO call returns, emits the same object it was given, so callers can keep chaining
     * on the record they wrote.
     */
    public Maybe<ConsumerKitWrapper> store(final ConsumerKitWrapper consumerKitWrapper) {
        return Maybe.fromCallable(
                new Callable<ConsumerKitWrapper>() {
                    @Override
                    public ConsumerKitWrapper call() {
                        consumerKitWrapperDao.store(consumerKitWrapper);
                        return consumerKitWrapper;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }
}
