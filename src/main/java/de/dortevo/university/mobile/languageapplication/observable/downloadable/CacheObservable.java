/*
 * Exposes the cached downloadable list as a lazily run Maybe on the io scheduler;
 * DownloadableObservable.fromCache reads it to copy cached entries into the database.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadable;

import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final DownloadableCao downloadableCao;

    public CacheObservable(final DownloadableCao downloadableCao) {
        this.downloadableCao = downloadableCao;
    }

    public CacheObservable() {
        this(Fi.get(DownloadableCao.class));
    }

    public Maybe<List<Downloadable>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<Downloadable>>() {
            @Override
            public List<Downloadable> call() {
                // A thrown exception and a null list both end as an empty completion, because the
                // catch returns null and Maybe.fromCallable treats null as no value.
                try {
                    return downloadableCao.fetchAll();
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
