/*
 * Exposes the DownloadableTypesCao list as a Maybe and turns any exception from the cache into an
 * empty result.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadabletypes;

import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableTypesCao;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {

    private final DownloadableTypesCao downloadableTypesCao;

    public CacheObservable(final DownloadableTypesCao downloadableTypesCao) {
        this.downloadableTypesCao = downloadableTypesCao;
    }

    public CacheObservable() {
        this(
                Fi.get(DownloadableTypesCao.class)
        );
    }

    /**
     * No subscribeOn is applied, so the cache read runs on whichever thread subscribes, and that
     * thread is set by the caller.
     */
    public Maybe<List<DownloadableType>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<DownloadableType>>() {
            @Override
            public List<DownloadableType> call() {
                try {
                    return downloadableTypesCao.fetchAll();
                } catch (Exception e) {
                    // Null makes Maybe.fromCallable complete empty, so a cache failure looks the
                    // same as having no data.
                    return null;
                }
            }
        });
    }

}
