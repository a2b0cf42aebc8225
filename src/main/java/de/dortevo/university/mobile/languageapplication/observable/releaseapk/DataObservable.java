/*
 * Exposes the release-apk dao as Maybe values that run on the RxJava io scheduler when subscribed.
 * fetch looks up one record by tag, and store writes a record and emits it back.
 * ReleaseApkObservable uses both with a single tag to keep the version and url of the apk it last
 * set up.
 */
package de.dortevo.university.mobile.languageapplication.observable.releaseapk;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ReleaseApkDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final ReleaseApkDao releaseApkDao;

    public DataObservable(final ReleaseApkDao releaseApkDao) {
        this.releaseApkDao = releaseApkDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).releaseApkDao());
    }

    /**
     * If the dao returns null for an unknown tag, the Maybe completes empty. Callers handle this
     * with defaultIfEmpty, or their flatMap simply does not run.
     */
    public Maybe<ReleaseApk> fetch(final String tag) {
        return Maybe.fromCallable(new Callable<ReleaseApk>() {
            @Override
            public ReleaseApk call() {
                return releaseApkDao.fetch(
                        tag
                );
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<ReleaseApk> store(final ReleaseApk releaseApk) {
        return Maybe.fromCallable(new Callable<ReleaseApk>() {
            @Override
            public ReleaseApk call() {
                releaseApkDao.store(
                        releaseApk
                );

                // Emits the input rather than a row read back from the database, so any value the
                // database sets is not reflected.
                return releaseApk;
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

}
