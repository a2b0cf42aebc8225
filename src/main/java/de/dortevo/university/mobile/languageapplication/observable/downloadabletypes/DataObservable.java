/*
 * Adapts the DownloadableTypeDao from the application database to RxJava Maybes. Each call is
 * deferred until subscription and runs on the io scheduler. Reads return the DAO's list, and
 * writes return their input or a flag so callers can keep chaining.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadabletypes;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.DownloadableTypeDao;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final DownloadableTypeDao downloadableTypeDao;

    public DataObservable(final DownloadableTypeDao downloadableTypeDao) {
        this.downloadableTypeDao = downloadableTypeDao;
    }

    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).downloadableTypeDao()
        );
    }

    /**
     * Unlike the API and cache wrappers, this does not catch DAO exceptions, so they reach the
     * subscriber as errors. A null list from the DAO completes the Maybe empty.
     */
    public Maybe<List<DownloadableType>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<DownloadableType>>() {
            @Override
            public List<DownloadableType> call() {
                return downloadableTypeDao.fetchAll();
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same list it was given once the DAO has stored it, so API and cache results flow
     * on to subscribers after they are persisted.
     */
    public Maybe<List<DownloadableType>> storeAll(final List<DownloadableType> downloadableTypes) {
        return Maybe.fromCallable(new Callable<List<DownloadableType>>() {
            @Override
            public List<DownloadableType> call() {
                downloadableTypeDao.storeAll(downloadableTypes);

                return downloadableTypes;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The true value only signals that the DAO call returned without throwing.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                downloadableTypeDao.resetUpdatedAt();

                return true;
            }
        })
                .subscribeOn(Schedulers.io());
    }

}
