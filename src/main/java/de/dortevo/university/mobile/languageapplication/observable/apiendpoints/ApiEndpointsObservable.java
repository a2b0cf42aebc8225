/*
 * Resolves the API endpoint set from three tiers (an in-memory copy, the local store and the
 * remote API) and keeps them in step. Whatever storage or the API yields is cached in memory and
 * handed to the static tools holder. API results are also written back to storage. ApiObservable
 * and DataObservable do the remote and local I/O, and this class composes their lazy Maybes, so no
 * I/O runs until the returned Maybes are subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.apiendpoints;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ApiEndpointsUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import org.jalvavo.instancefactory.Fi;

public class ApiEndpointsObservable {
    @NonNull
    private final ApiObservable apiObservable;
    @NonNull
    private final DataObservable dataObservable;

    /**
     * Last endpoints seen from storage, the API or empty(); null until one of these has supplied a
     * value.
     */
    private ApiEndpoints inMemory;

    public ApiEndpointsObservable(@NonNull final ApiObservable apiObservable,
                                  @NonNull final DataObservable dataObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
    }

    public ApiEndpointsObservable() {
        this(Fi.get(ApiObservable.class), Fi.get(DataObservable.class));
    }

    // Prefers the first up-to-date source; otherwise falls back to in-memory or stored endpoints.
    @NonNull
    public Maybe<ApiEndpoints> fetch() {
        // Captured once per fetch() call, so it holds inMemory as it was before storage or the API
        // updated it, and the fallback below reuses this same snapshot.
        Maybe fromMemory = inMemory != null
                ? Maybe.just(inMemory)
                : Maybe.empty();

        Maybe fromStorage = dataObservable.fetch().doOnSuccess(new Consumer<ApiEndpoints>() {
            @Override
            public void accept(@io.reactivex.rxjava3.annotations.NonNull ApiEndpoints apiEndpoints)
                    throws Exception {
                setInMemory(apiEndpoints);
            }
        });

        Maybe fromApi = apiObservable.fetch().doOnSuccess(new Consumer<ApiEndpoints>() {
            @Override
            public void accept(@io.reactivex.rxjava3.annotations.NonNull ApiEndpoints apiEndpoints)
                    throws Exception {
                setInMemory(apiEndpoints);
                // The write-back is fire-and-forget: storage errors are dropped and the emitted
                // value does not wait for the write. It runs before the up-to-date filter, so even
                // a stale API result is cached and stored.
                dataObservable.store(apiEndpoints).onErrorComplete().subscribe();
            }
        });

        // concat subscribes each source only after the previous one completes, and firstElement
        // cancels as soon as one value passes, so an up-to-date memory copy skips both storage and
        // the API. Trace: memory empty, stored row stale, API empty. The stored row fails the
        // filter, the fallback memory snapshot is still empty, and the second read from storage
        // supplies the stale row.
        return Maybe.concat(fromMemory, fromStorage, fromApi)
                .filter(new Predicate<ApiEndpoints>() {
                    @Override
                    public boolean test(@io.reactivex.rxjava3.annotations.NonNull ApiEndpoints apiEndpoints)
                            throws Exception {
                        return apiEndpoints.isUpToDate();
                    }
                })
                .concatWith(fromMemory)
                .concatWith(fromStorage)
                .firstElement()
                .doOnEvent(new BiConsumer<ApiEndpoints, Throwable>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.Nullable ApiEndpoints apiEndpoints,
                                       @io.reactivex.rxjava3.annotations.Nullable Throwable throwable)
                            throws ApiEndpointsUndefinedException {
                        if (apiEndpoints == null) {
                            throw new ApiEndpointsUndefinedException();
                        }
                    }
                });

    }

    @NonNull
    public Maybe<ApiEndpoints> empty() {
        // The stored row, the in-memory copy and the shared holder are all replaced with empty
        // endpoints.
        setInMemory(ApiEndpoints.empty());
        // setInMemory takes effect at call time, while the stored row only changes once the
        // returned Maybe is subscribed.
        return dataObservable.store(ApiEndpoints.empty());
    }

    @NonNull
    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }

    private void setInMemory(@NonNull ApiEndpoints apiEndpoints) {
        inMemory = apiEndpoints;
        // Each value cached here is also passed to the static setter on the tools ApiEndpoints
        // class.
        de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints.setApiEndpoints(apiEndpoints);
    }
}
