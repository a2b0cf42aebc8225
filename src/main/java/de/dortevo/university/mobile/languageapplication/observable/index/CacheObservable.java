/*
 * Reads the cached index for one language through IndexCao, inside a Maybe that does the read only
 * when subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.index;

import de.dortevo.university.mobile.languageapplication.cache.cao.IndexCao;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final IndexCao indexCao;

    public CacheObservable(IndexCao indexCao) {
        this.indexCao = indexCao;
    }

    public CacheObservable() {
        this(Fi.get(IndexCao.class));
    }

    /**
     * No subscribeOn is applied, so the read runs on whichever thread subscribes. When it is
     * reached through switchIfEmpty in IndexObservable, that is the thread on which the upstream
     * completed.
     */
    public Maybe<List<SubjectIndex>> fetchAll(final String language) {
        return Maybe
                .fromCallable(new Callable<List<SubjectIndex>>() {
                    @Override
                    public List<SubjectIndex> call() {
                        // A thrown exception and a null result both make the Maybe complete empty.
                        try {
                            return indexCao.fetchAll(language);
                        } catch(Exception e) {
                            return null;
                        }
                    }
                });
    }
}
