/*
 * Resolves the method list by trying a list kept in memory, then the local database, then the
 * remote API, whose result is saved to the database. A list counts as fresh only when it is
 * non-empty and its first entry reports itself up to date; if no source gives a fresh list, the
 * in-memory snapshot or the database copy is used anyway. The inMemory field is shared across
 * calls, set whenever the database or API source emits, and cleared by resetInMemory.
 */
package de.dortevo.university.mobile.languageapplication.observable.methods;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.MethodsUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class MethodsObservable {

    private List<Method> inMemory;

    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public MethodsObservable(ApiObservable apiObservable, DataObservable dataObservable, CacheObservable cacheObservable, ApiEndpointsObservable apiEndpointsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public MethodsObservable() {
        this(Fi.get(ApiObservable.class), Fi.get(DataObservable.class), Fi.get(CacheObservable.class), Fi.get(ApiEndpointsObservable.class));
    }

    /**
     * The endpoints are looked up first and the chain is built only from them, so if that Maybe
     * completes empty, so does this one.
     */
    public Maybe<List<Method>> fetchAll() {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<Method>>>() {
            @Override
            public MaybeSource<List<Method>> apply(final ApiEndpoints apiEndpoints) {
                return fetchAll(Hal.safe(apiEndpoints.methods));
            }
        });
    }

    private Maybe<List<Method>> fetchAll(final String apiEndpointMethods) {
        // Captures inMemory when the chain is built, so both this source and the later fallback
        // use that snapshot even if a source below replaces the field.
        final Maybe<List<Method>> localInMemory = inMemory != null ? Maybe.just(inMemory) : Maybe.empty();
        final Maybe<List<Method>> localData =
                dataObservable.fetchAll()
                        .doOnSuccess(new Consumer<List<Method>>() {
                            @Override
                            public void accept(List<Method> methods) {
                                inMemory = methods;
                            }
                        });
        final Maybe<List<Method>> remote =
                apiObservable.fetchAll(apiEndpointMethods)
                        .flatMap(new Function<List<Method>, MaybeSource<List<Method>>>() {
                            @Override
                            public MaybeSource<List<Method>> apply(List<Method> methods) {
                                // The API list is saved to the database first; inMemory is set
                                // only after that write succeeds, and a write error fails this
                                // source.
                                return dataObservable.storeAll(methods);
                            }
                        })
                        .doOnSuccess(new Consumer<List<Method>>() {
                            @Override
                            public void accept(List<Method> methods) {
                                inMemory = methods;
                            }
                        });

        // first up-to-date list wins; otherwise fall back to whatever is available locally
        return Maybe.concat(localInMemory, localData, remote)
                .filter(new Predicate<List<Method>>() {
                    @Override
                    public boolean test(List<Method> methods) {
                        // Example: a list whose first method is up to date passes and ends the
                        // search, while an empty list or one whose first method is stale is
                        // dropped and the next source is tried. Because concat subscribes to a
                        // source only after the previous one completes and firstElement stops at
                        // the first pass, a fresh in-memory list means no database or network
                        // access.
                        return methods.size() > 0 && methods.get(0).isUpToDate();
                    }
                })
                .concatWith(localInMemory)
                .concatWith(localData)
                .firstElement()
                .doOnEvent(new BiConsumer<List<Method>, Throwable>() {
                    @Override
                    public void accept(List<Method> methods, Throwable error) throws MethodsUndefinedException {
                        // When the chain ends without a list, the Maybe fails with
                        // MethodsUndefinedException instead of completing empty.
                        if (methods == null) {
                            throw new MethodsUndefinedException();
                        }
                    }
                });
    }

    /**
     * Copies the cached list into the database and emits it; the in-memory list is not updated
     * here.
     */
    public Maybe<List<Method>> fromCache() {
        return cacheObservable.fetchAll().flatMap(new Function<List<Method>, MaybeSource<List<Method>>>() {
            @Override
            public MaybeSource<List<Method>> apply(List<Method> methods) {
                return dataObservable.storeAll(methods);
            }
        });
    }

    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }

    /**
     * Clearing the field makes the next fetchAll start from the database; emits true.
     */
    public Maybe<Boolean> resetInMemory() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                inMemory = null;
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }
}
