/*
 * Exposes the cached translation terms as a lazy Maybe that reads them on the IO scheduler when
 * subscribed. A failing read and a null list both end as an empty Maybe, because the catch maps
 * the Exception to null and Maybe.fromCallable completes empty on null.
 */
package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.cache.cao.TranslationCao;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final TranslationCao translationCao;

    public CacheObservable(TranslationCao translationCao) {
        this.translationCao = translationCao;
    }

    public CacheObservable() {
        this(Fi.get(TranslationCao.class));
    }

    public Maybe<List<TranslationTerm>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<TranslationTerm>>() {
            @Override
            public List<TranslationTerm> call() {
                // An empty list is still emitted as a value; only null or an Exception give no
                // value.
                try {
                    return translationCao.fetchAll();
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
