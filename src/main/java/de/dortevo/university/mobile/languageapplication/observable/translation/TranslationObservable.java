/*
 * Combines endpoint lookup, remote translation, the local database and the cache into translation
 * flows. Both public translate methods first fetch the API endpoints and pass on its translation
 * endpoint; if that lookup emits nothing, flatMap never runs and the result completes empty
 * without an error. translateTerm asks the remote API each time. persistTerm prefers an up-to-date
 * database term, falls back to the API and stores its answer, and finally falls back to any stored
 * term. fromCache copies each cached term into the database.
 */
package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.TranslationUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class TranslationObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public TranslationObservable(final ApiObservable apiObservable,
                                 final DataObservable dataObservable,
                                 final CacheObservable cacheObservable,
                                 final ApiEndpointsObservable apiEndpointsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public TranslationObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class));
    }

    public Maybe<TranslationTerm> translateTerm(final String sourceLanguage, final String targetLanguage, final String term) {
        return apiEndpointsObservable.fetch().flatMap(new io.reactivex.rxjava3.functions.Function<ApiEndpoints, MaybeSource<TranslationTerm>>() {
            @Override
            public MaybeSource<TranslationTerm> apply(final ApiEndpoints apiEndpoints) {
                return translateTerm(Hal.safe(apiEndpoints.translation), sourceLanguage, targetLanguage, term);
            }
        });
    }

    /**
     * The remote wrapper turns failures into an empty completion, so doOnEvent receives a null
     * term in that case. Throwing there converts the empty result into a
     * TranslationUndefinedException error.
     */
    private Maybe<TranslationTerm> translateTerm(final String apiEndpointTranslation, final String sourceLanguage, final String targetLanguage, final String term) {
        return apiObservable.translateTerm(apiEndpointTranslation, sourceLanguage, targetLanguage, term).doOnEvent(new BiConsumer<TranslationTerm, Throwable>() {
            @Override
            public void accept(TranslationTerm translationTerm, Throwable throwable) throws TranslationUndefinedException {
                if (translationTerm == null) {
                    throw new TranslationUndefinedException();
                }
            }
        });
    }

    public Maybe<TranslationTerm> persistTerm(final String sourceLanguage, final String targetLanguage, final String term) {
        return apiEndpointsObservable.fetch().flatMap(new io.reactivex.rxjava3.functions.Function<ApiEndpoints, MaybeSource<TranslationTerm>>() {
            @Override
            public MaybeSource<TranslationTerm> apply(final ApiEndpoints apiEndpoints) {
                return persistTerm(Hal.safe(apiEndpoints.translation), sourceLanguage, targetLanguage, term);
            }
        });
    }

    private Maybe<TranslationTerm> persistTerm(final String apiEndpointTranslation, final String sourceLanguage, final String targetLanguage, final String term) {
        // This Maybe is used twice below. Because it is lazy, each use runs its own query, so the
        // second query reads the table again after the API leg has run.
        final Maybe maybe = dataObservable.fetch(sourceLanguage, targetLanguage, term);
        // concat subscribes to the API leg only after the database leg completes, and firstElement
        // cancels once a value passes the filter. An up-to-date stored term therefore means the
        // remote API is never called.
        return Maybe.<TranslationTerm>concat(
                /*
                * if database already has an up to date term, return that, otherwise fetch it then store it
                * */
                maybe,
                apiObservable.translateTerm(apiEndpointTranslation, sourceLanguage, targetLanguage, term).doOnSuccess(new Consumer<TranslationTerm>() {
                    @Override
                    public void accept(final TranslationTerm translationTerm) {
                        // The store is fire-and-forget: onErrorComplete drops its errors and the
                        // chain does not wait for it, so the term is emitted even if saving fails.
                        dataObservable.store(translationTerm).onErrorComplete().subscribe();
                    }
                })
        ).filter(new Predicate<TranslationTerm>() {
            @Override
            public boolean test(final TranslationTerm translationTerm) {
                // Example: a stale stored term is dropped here and the API term is tried next. If
                // that term is stale too, the re-run database query supplies whatever stored term
                // exists.
                return translationTerm.isUpToDate();
            }
        }).concatWith(
                maybe
        ).firstElement().doOnEvent(new BiConsumer<TranslationTerm, Throwable>() {
            @Override
            public void accept(TranslationTerm translationTerm, Throwable throwable) throws TranslationUndefinedException {
                // A null here means no leg yielded a term, and that case is reported as
                // TranslationUndefinedException.
                if (translationTerm == null) {
                    throw new TranslationUndefinedException();
                }
            }
        });
    }

    public Maybe<List<TranslationTerm>> fromCache() {
        return cacheObservable.fetchAll().flatMap(new io.reactivex.rxjava3.functions.Function<List<TranslationTerm>, MaybeSource<List<TranslationTerm>>>() {
            @Override
            public MaybeSource<List<TranslationTerm>> apply(final List<TranslationTerm> translationTerms) {
                final List<Maybe<TranslationTerm>> maybes = new ArrayList<>();
                for (TranslationTerm translationTerm : translationTerms) {
                    maybes.add(dataObservable.store(translationTerm));
                }
                // concat runs the stores one after another in list order, and toList gathers the
                // stored terms. An empty cache list yields an empty list, while a failing store
                // ends the whole result with its error.
                return Maybe
                        .concat(maybes)
                        .toList()
                        .toMaybe();
            }
        });
    }
}
