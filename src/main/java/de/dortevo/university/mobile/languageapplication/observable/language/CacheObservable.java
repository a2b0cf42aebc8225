/*
 * Exposes the cached language list from LanguageCao as a lazy Maybe on the io scheduler, turning
 * any exception into an empty completion instead of an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.language;

import de.dortevo.university.mobile.languageapplication.cache.cao.LanguageCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final LanguageCao languageCao;

    public CacheObservable(final LanguageCao languageCao) {
        this.languageCao = languageCao;
    }

    public CacheObservable() {
        this(
            Fi.get(LanguageCao.class)
        );
    }

    /**
     * Emits the cached list when one is returned; a null result and a thrown exception both
     * complete empty, so an absent cache looks the same as a failing one.
     */
    public Maybe<List<Language>> fetchAll() {
        return Maybe.<List<Language>>fromCallable(new Callable<List<Language>>() {
            @Override
            public List<Language> call() {
                try {
                    return languageCao.fetchAll();
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
