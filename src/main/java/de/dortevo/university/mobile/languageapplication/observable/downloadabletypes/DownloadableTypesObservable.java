/*
 * Chooses the list of downloadable types from three sources: a volatile in-memory copy, the local
 * database and the remote API. Both public fetch methods first resolve the API endpoints and then
 * build a chain. fetchAll prefers an up-to-date local copy and calls the API only when there is
 * none. fetchAllApiPriority calls the API first and falls back to local data after three seconds
 * or when the API returns nothing. API lists are stored in the database before they are emitted,
 * successful reads refresh inMemory, and a chain that yields nothing fails with
 * DownloadableTypesUndefinedException.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadabletypes;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.DownloadableTypesUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.functions.Supplier;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class DownloadableTypesObservable {

    private final ApiEndpointsObservable apiEndpointsObservable;

    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;

    /**
     * Last list seen from storage or the API. It is written on io threads and read on the caller's
     * thread when a chain is built, which is why it is volatile. It stays null until the first
     * successful read.
     */
    private volatile List<DownloadableType> inMemory;

    public DownloadableTypesObservable(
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

    public DownloadableTypesObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * If the endpoints Maybe completes empty, the flatMap never runs, so the result is empty
     * rather than a DownloadableTypesUndefinedException.
     */
    public Maybe<List<DownloadableType>> fetchAll() {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<? extends List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<? extends List<DownloadableType>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAll(Hal.safe(apiEndpoints.downloadableTypes));
                    }
                });
    }

    private Maybe<List<DownloadableType>> fetchAll(final String apiEndpoint) {
        // inMemory is read now, when the chain is built, not at subscription; both uses of
        // fromMemory below see this same snapshot.
        final Maybe<List<DownloadableType>> fromMemory = (inMemory != null)
                ? Maybe.just(inMemory)
                : Maybe.empty();

        // Each subscription queries the DAO again, and a successful read also becomes the new
        // in-memory copy.
        final Maybe<List<DownloadableType>> fromStorage = dataObservable.fetchAll()
                .doOnSuccess(new Consumer<List<DownloadableType>>() {
                    @Override
                    public void accept(final List<DownloadableType> downloadableTypes) {
                        inMemory = downloadableTypes;
                    }
                });

        // A received list is stored first and only then copied into memory, even if it later fails
        // the freshness filter. An API failure completes empty, so nothing is stored.
        final Maybe<List<DownloadableType>> fromApi = apiObservable.fetchAll(apiEndpoint)
                .flatMap(new Function<List<DownloadableType>, MaybeSource<List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<List<DownloadableType>> apply(final List<DownloadableType> downloadableTypes) {
                        return dataObservable.storeAll(downloadableTypes);
                    }
                })
                .doOnSuccess(new Consumer<List<DownloadableType>>() {
                    @Override
                    public void accept(final List<DownloadableType> downloadableTypes) {
                        inMemory = downloadableTypes;
                    }
                });

        // Concat subscribes lazily and firstElement stops at the first match, so storage is
        // queried only when memory fails the filter, and the API only when storage fails too. For
        // example, with memory null and storage holding [a] where a is up to date, storage wins
        // and the API is never called.
        return Maybe.concat(fromMemory, fromStorage, fromApi)
                .filter(new Predicate<List<DownloadableType>>() {
                    @Override
                    public boolean test(final List<DownloadableType> list) {
                        // Freshness is judged by the first element alone. The size check keeps
                        // get(0) from failing, and an empty list never passes.
                        return list.size() > 0 && list.get(0).isUpToDate();
                    }
                })
                .concatWith(fromMemory)
                .concatWith(fromStorage)
                .firstElement()
                .doOnEvent(new BiConsumer<List<DownloadableType>, Throwable>() {
                    @Override
                    public void accept(final List<DownloadableType> downloadableTypes, final Throwable throwable)
                            throws DownloadableTypesUndefinedException {

                        // doOnEvent also fires on completion with both arguments null, so throwing
                        // here turns an empty result into an error. An upstream error is passed on
                        // combined with this one in a CompositeException.
                        if (downloadableTypes == null) {
                            throw new DownloadableTypesUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<DownloadableType>> fetchAllApiPriority() {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<? extends List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<? extends List<DownloadableType>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAllApiPriority(Hal.safe(apiEndpoints.downloadableTypes));
                    }
                });
    }

    private Maybe<List<DownloadableType>> fetchAllApiPriority(final String apiEndpoint) {
        // Plain DAO read used when the API yields nothing. It does not update inMemory itself; the
        // final doOnSuccess does that.
        final Maybe<List<DownloadableType>> fromStorage = dataObservable.fetchAll();

        // The API list must pass the same freshness test as in fetchAll before it is stored. A
        // stale or failed response completes empty and falls through to switchIfEmpty.
        return apiObservable.fetchAll(apiEndpoint)
                .filter(new Predicate<List<DownloadableType>>() {
                    @Override
                    public boolean test(final List<DownloadableType> list) {
                        return list.size() > 0 && list.get(0).isUpToDate();
                    }
                })
                .flatMap(new Function<List<DownloadableType>, MaybeSource<List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<List<DownloadableType>> apply(final List<DownloadableType> downloadableTypes) {
                        return dataObservable.storeAll(downloadableTypes);
                    }
                })
                .timeout(3L, TimeUnit.SECONDS, Maybe.defer(new Supplier<MaybeSource<List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<List<DownloadableType>> get() {
                        return fetchAll(apiEndpoint)
                                .onErrorResumeWith(Maybe.<List<DownloadableType>>empty());
                    }
                }))
                .switchIfEmpty(fromStorage)
                .doOnEvent(new BiConsumer<List<DownloadableType>, Throwable>() {
                    @Override
                    public void accept(final List<DownloadableType> downloadableTypes, final Throwable throwable)
                            throws DownloadableTypesUndefinedException {

                        // Same empty-to-error rule as in fetchAll. An empty list from storage is
                        // not null, so it passes through.
                        if (downloadableTypes == null) {
                            throw new DownloadableTypesUndefinedException();
                        }
                    }
                })
                .doOnSuccess(new Consumer<List<DownloadableType>>() {
                    @Override
                    public void accept(final List<DownloadableType> downloadableTypes) {
                        // An empty list is still returned to the caller but never replaces the
                        // in-memory copy.
                        if (downloadableTypes.size() > 0)  {
                            inMemory = downloadableTypes;
                        }
                    }
                });
    }

    /**
     * Copies the cached list into the database and then emits it, leaving inMemory untouched. A
     * failed or empty cache read completes empty without writing anything.
     */
    public Maybe<List<DownloadableType>> fromCache() {
        return cacheObservable.fetchAll()
                .flatMap(new Function<List<DownloadableType>, MaybeSource<List<DownloadableType>>>() {
                    @Override
                    public MaybeSource<List<DownloadableType>> apply(final List<DownloadableType> list) {
                        return dataObservable.storeAll(list);
                    }
                });
    }

    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }

}
