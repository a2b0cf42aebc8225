/*
 * Wraps local database access for slideshow types in lazy Maybes that run on the IO scheduler.
 * Reads query by slideshow id, and writes store one or many entities and then emit the same
 * objects, so a chain can continue with what it just saved. Unlike the API and cache wrappers,
 * nothing here catches exceptions, so a database failure reaches the subscriber as onError.
 */
package de.dortevo.university.mobile.languageapplication.observable.slideshowtype;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SlideshowTypeDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    @NonNull private final SlideshowTypeDao slideshowTypeDao;

    public DataObservable(@NonNull final SlideshowTypeDao slideshowTypeDao) {
        this.slideshowTypeDao = slideshowTypeDao;
    }

    public DataObservable() {
        this(
            Fi.get(ApplicationDatabase.class).slideshowTypeDao()
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> fetchAll(
        @NonNull final List<Long> slideshowIds
    ) {
        return Maybe.
            fromCallable(new Callable<List<SlideshowType>>() {
                @Override
                public List<SlideshowType> call() {
                    // The query runs again on every subscription, which doFetchAll relies on when
                    // it subscribes to the same Maybe twice. A null result would complete empty.
                    return slideshowTypeDao.fetchBySlideshowId(
                        slideshowIds
                    );
                }
            }).
            subscribeOn(Schedulers.io());
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<SlideshowType> store(
        @NonNull final SlideshowType slideshowType
    ) {
        return Maybe.
            fromCallable(new Callable<SlideshowType>() {
                @Override
                public SlideshowType call() {
                    slideshowTypeDao.store(
                        slideshowType
                    );

                    // The argument is emitted only after the write returns, so downstream steps
                    // run strictly after the row is stored.
                    return slideshowType;
                }
            }).
            subscribeOn(Schedulers.io());
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> storeAll(
        @NonNull final List<SlideshowType> slideshowTypes
    ) {
        return Maybe.
            fromCallable(new Callable<List<SlideshowType>>() {
                @Override
                public List<SlideshowType> call() {
                    slideshowTypeDao.storeAll(
                        slideshowTypes
                    );

                    // The given list is returned, not a re-read of the table, so an empty input
                    // yields an empty list rather than empty completion.
                    return slideshowTypes;
                }
            }).
            subscribeOn(Schedulers.io());
    }
}
