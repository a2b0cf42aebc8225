/*
 * Gathers the subject indexes for every content language, trying the API first and the cache
 * second for each language. The languages come from LanguageObservable and the index endpoint from
 * ApiEndpointsObservable. The per-language lookup delegates to the API and cache wrappers in this
 * package. Nothing is kept between calls, so each subscription repeats the whole lookup.
 */
package de.dortevo.university.mobile.languageapplication.observable.index;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class IndexObservable {
    private final ApiObservable apiObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final LanguageObservable languageObservable;

    public IndexObservable(
            ApiObservable apiObservable,
            CacheObservable cacheObservable,
            ApiEndpointsObservable apiEndpointsObservable,
            LanguageObservable languageObservable
    ) {
        this.apiObservable = apiObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.languageObservable = languageObservable;
    }

    public IndexObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(LanguageObservable.class)
        );
    }

    /**
     * Builds one Maybe per language and concatenates them, so the outer list keeps the language
     * order and each lookup starts only after the previous one finished. A language whose API and
     * cache lookups are both empty adds no entry, so positions need not match the language list:
     * for languages de, en and fr with nothing found for en, the result holds two inner lists,
     * de's and fr's. An error from any language fails the whole result.
     */
    public Maybe<List<List<SubjectIndex>>> fetchAll() {
        return languageObservable
                .fetchAllContentLanguages()
                .flatMap(new Function<List<Language>, MaybeSource<List<List<SubjectIndex>>>>() {
                    @Override
                    public MaybeSource<List<List<SubjectIndex>>> apply(List<Language> languages) {
                        List<Maybe<List<SubjectIndex>>> observables = new ArrayList<>();

                        for(Language language: languages) {
                            observables.add(fetchAll(language.code));
                        }

                        return Maybe.concat(observables).toList().toMaybe();
                    }
                });
    }

    public Maybe<List<SubjectIndex>> fetchAll(final String language) {
        // The cache is used whenever this chain completes empty: when the endpoints Maybe is
        // empty, when the API returns nothing, or when an API failure was swallowed into
        // emptiness.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<SubjectIndex>>>() {
                    @Override
                    public MaybeSource<List<SubjectIndex>> apply(final ApiEndpoints apiEndpoints) {
                        // The language code and the fixed platform type go to Hal.safe together
                        // with the index endpoint, and its result is the URL string handed to the
                        // API wrapper.
                        return fetchAllFromApi(Hal.safe(apiEndpoints.index, new HashMap<String, Object>() {{
                            put("languageCode", language);
                            put("platformType", "LANGUAGES");
                        }}), language);
                    }
                })
                .switchIfEmpty(fetchAllFromCache(language));
    }

    private Maybe<List<SubjectIndex>> fetchAllFromApi(
            final String apiEndPointIndex,
            final String language
    ) {
        return apiObservable.fetchAll(apiEndPointIndex, language);
    }

    private Maybe<List<SubjectIndex>> fetchAllFromCache(
            final String language
    ) {
        return cacheObservable.fetchAll(language);
    }
}
