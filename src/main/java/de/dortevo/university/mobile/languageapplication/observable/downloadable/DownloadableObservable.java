/*
 * Builds lists of downloadables for a language from the remote API, the local database and a
 * cache. Each public fetch first resolves the API endpoints, turns the downloadables link into an
 * endpoint string for the language, then hands it to a private variant. fetchAll prefers
 * up-to-date local rows and calls the API only when they are missing or stale, while
 * fetchAllApiPriority prefers the API within three seconds. An accepted API list replaces the
 * language's stored rows through delete then storeAll.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadable;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.DownloadablesUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.functions.Supplier;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class DownloadableObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public DownloadableObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final CacheObservable cacheObservable,
            final ApiEndpointsObservable apiEndpointsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public DownloadableObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * If the endpoint lookup completes empty, flatMap never runs and the result is empty too,
     * without any local read.
     */
    public Maybe<List<Downloadable>> fetchAll(final String language) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Downloadable>>>() {
                    @Override
                    public MaybeSource<List<Downloadable>> apply(final ApiEndpoints apiEndpoints) {
                        // Hal.safe receives the downloadables link plus a map holding the language
                        // code and the fixed platform type LANGUAGES; its result is the endpoint
                        // string passed to ApiObservable.
                        return fetchAll(Hal.safe(apiEndpoints.downloadables, new HashMap<String, Object>() {{
                            put("languageCode", language);
                            put("platformType", "LANGUAGES");
                        }
                        }), language);
                    }
                });
    }

    /**
     * Candidates arrive in order: the local read, then the API list after it has replaced the
     * stored rows. The first non-empty list whose first item is up to date wins; because concat
     * subscribes lazily and firstElement cancels after one item, a fresh local list means the API
     * is never called.
     */
    private Maybe<List<Downloadable>> fetchAll(final String apiEndpointDownloadables, final String language) {
        // This cold Maybe is subscribed twice, as the first candidate and as the last fallback, so
        // the second read sees any rows the API branch stored.
        final Maybe<List<Downloadable>> maybe = dataObservable.fetchAll(language);
        return Maybe.concat(
                maybe,
                apiObservable.fetchAll(
                        apiEndpointDownloadables,
                        language
                ).flatMap(new Function<List<Downloadable>, MaybeSource<List<Downloadable>>>() {
                    @Override
                    public MaybeSource<List<Downloadable>> apply(final List<Downloadable> downloadables) {
                        // Delete runs before storeAll so the language's rows are replaced, not
                        // merged; when the API Maybe is empty, neither step runs.
                        return dataObservable
                                .delete(language)
                                .flatMap(new Function<Boolean, MaybeSource<List<Downloadable>>>() {
                                    @Override
                                    public MaybeSource<List<Downloadable>> apply(final Boolean aBoolean) {
                                        return dataObservable.storeAll(downloadables);
                                    }
                                });
                    }
                })
        )
                .filter(new Predicate<List<Downloadable>>() {
                    @Override
                    public boolean test(final List<Downloadable> downloadables) {
                        // Only the first item's flag is checked, so it stands for the whole list;
                        // empty lists are rejected.
                        return (downloadables.size() > 0 && downloadables.get(0).isUpToDate());
                    }
                })
                .concatWith(maybe)
                .firstElement().doOnEvent(new BiConsumer<List<Downloadable>, Throwable>() {
                    @Override
                    public void accept(final List<Downloadable> downloadables, final Throwable throwable) throws DownloadablesUndefinedException {
                        // doOnEvent gets a null value on empty completion, so an empty result
                        // becomes DownloadablesUndefinedException; an upstream error also lands
                        // here with a null value.
                        if (downloadables == null) {
                            throw new DownloadablesUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<Downloadable>> fetchAllApiPriority(final String language) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Downloadable>>>() {
                    @Override
                    public MaybeSource<List<Downloadable>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAllApiPriority(Hal.safe(apiEndpoints.downloadables, new HashMap<String, Object>() {{
                            put("languageCode", language);
                            put("platformType", "LANGUAGES");
                        }
                        }), language);
                    }
                });
    }

    private Maybe<List<Downloadable>> fetchAllApiPriority(final String apiEndpointDownloadables, final String language) {
        final Maybe<List<Downloadable>> maybe = dataObservable.fetchAll(language);
        // Filtering before storing means a stale or empty API list never overwrites local rows.
        return apiObservable.fetchAll(apiEndpointDownloadables, language).filter(new Predicate<List<Downloadable>>() {
            @Override
            public boolean test(List<Downloadable> downloadables) {
                return (!downloadables.isEmpty() && downloadables.get(0).isUpToDate());
            }
        }).flatMap(new Function<List<Downloadable>, MaybeSource<List<Downloadable>>>() {
            @Override
            public MaybeSource<List<Downloadable>> apply(final List<Downloadable> downloadables) {
                return dataObservable
                        .delete(language)
                        .flatMap(new Function<Boolean, MaybeSource<List<Downloadable>>>() {
                            @Override
                            public MaybeSource<List<Downloadable>> apply(final Boolean aBoolean) {
                                return dataObservable.storeAll(downloadables);
                            }
                        });
            }
        })
                .timeout(3, TimeUnit.SECONDS, Maybe.defer(new Supplier<MaybeSource<List<Downloadable>>>() {
                    @Override
                    public MaybeSource<List<Downloadable>> get() {
                        // Errors from the fallback, including DownloadablesUndefinedException,
                        // become empty so the database can still be tried.
                        return fetchAll(
                                apiEndpointDownloadables,
                                language
                        ).onErrorResumeWith(Maybe.<List<Downloadable>>empty());
                    }
                }))
                .switchIfEmpty(maybe).
                doOnEvent(new BiConsumer<List<Downloadable>, Throwable>() {
                    @Override
                    public void accept(final List<Downloadable> downloadables, final Throwable throwable) throws DownloadablesUndefinedException {
                        // switchIfEmpty supplies the plain database read when the API branch emits
                        // nothing, because the request failed or the list was stale. As in
                        // fetchAll, ending without a list becomes DownloadablesUndefinedException.
                        if (downloadables == null) {
                            throw new DownloadablesUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<Downloadable>> fetchAllLocal(final String language) {
        return dataObservable.fetchAll(language);
    }

    /**
     * An empty cache emits nothing and stores nothing; otherwise the stored list is emitted.
     */
    public Maybe<List<Downloadable>> fromCache() {
        return cacheObservable
                .fetchAll()
                .flatMap(new Function<List<Downloadable>, MaybeSource<List<Downloadable>>>() {
                    @Override
                    public MaybeSource<List<Downloadable>> apply(final List<Downloadable> downloadables) {
                        return dataObservable.storeAll(downloadables);
                    }
                });
    }

    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }

    public Maybe<Boolean> checkDownloadableUpdateAvailable(final String language) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        return checkDownloadableUpdateAvailable(Hal.safe(apiEndpoints.downloadables, new HashMap<String, Object>() {{
                            put("languageCode", language);
                            put("platformType", "LANGUAGES");
                        }
                        }), language);
                    }
                });
    }

    private Maybe<Boolean> checkDownloadableUpdateAvailable(final String apiEndpointDownloadables, final String language) {
        // The remote side is forced to emit a list, which is empty when the request failed. toList
        // then holds the local list at index 0 and the remote list at index 1 whenever the local
        // read yields a list.
        return Maybe.concat(
                dataObservable.fetchAll(language),
                apiObservable
                        .fetchAll(apiEndpointDownloadables, language)
                        .defaultIfEmpty(Collections.<Downloadable>emptyList())
                        .toMaybe()
        )
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<Downloadable>>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<List<Downloadable>> concatList) {
                        List<Downloadable> localDownloadables = concatList.get(0);
                        List<Downloadable> remoteDownloadables = concatList.get(1);

                        boolean updateAvailable;

                        // With equal sizes only the ids decide: local {a, b} against remote {a, c}
                        // gives true, while the same ids in another order give false.
                        if (!remoteDownloadables.isEmpty()
                                && localDownloadables.size() == remoteDownloadables.size()) {
                            final Map<Object, Object> localDownloadablesMap = new HashMap<>();
                            for (Downloadable downloadable : localDownloadables) {
                                localDownloadablesMap.put(downloadable.id, downloadable.getUpdatedAt());
                            }

                            // If there's at least one downloadable that is not in the local download list, there's an update available
                            updateAvailable = false;
                            for (Downloadable downloadable : remoteDownloadables) {
                                if (!localDownloadablesMap.containsKey(downloadable.id)) {
                                    updateAvailable = true;
                                    break;
                                }
                            }
                        } else {
                            // Different sizes count as an update whenever the remote list has
                            // items: local 3 against remote 4 gives true. An empty remote list, as
                            // after a failed request, gives false.
                            updateAvailable = !remoteDownloadables.isEmpty();
                        }

                        return Maybe.just(updateAvailable);
                    }
                });
    }
}
