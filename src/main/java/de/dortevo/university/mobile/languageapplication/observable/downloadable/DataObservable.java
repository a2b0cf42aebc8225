/*
 * Wraps the downloadable DAO's blocking reads and writes in Maybes that run on the io scheduler
 * when subscribed, so callers can chain them; DownloadableObservable runs delete before storeAll
 * to replace one language's rows. Unlike the API and cache wrappers, nothing here catches
 * exceptions, so DAO failures reach subscribers as errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadable;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.DownloadableDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final DownloadableDao downloadableDao;

    public DataObservable(final DownloadableDao downloadableDao) {
        this.downloadableDao = downloadableDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).downloadableDao());
    }

    public Maybe<List<Downloadable>> fetchAll(final String language) {
        return Maybe.fromCallable(new Callable<List<Downloadable>>() {
            @Override
            public List<Downloadable> call() {
                // A null DAO result completes empty, which the callers treat as having no local
                // list.
                return downloadableDao.fetchAllByLanguage(language);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<Downloadable>> storeAll(final List<Downloadable> downloadables) {
        return Maybe.fromCallable(new Callable<List<Downloadable>>() {
            @Override
            public List<Downloadable> call() {
                downloadableDao.storeAll(downloadables);
                // Emitting the same list it was given lets a chain store the list and pass it on
                // in one step.
                return downloadables;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> delete(final String language) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                downloadableDao.delete(language);
                // The constant true only gives flatMap a value to chain the next step onto.
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                downloadableDao.resetUpdatedAt();
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }
}
