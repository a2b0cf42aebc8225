/*
 * Exposes the method list held by the cache access object as a Maybe, reading it on the io
 * scheduler only when a subscriber arrives.
 */
package de.dortevo.university.mobile.languageapplication.observable.methods;

import de.dortevo.university.mobile.languageapplication.cache.cao.MethodsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {

    private final MethodsCao methodsCao;

    public CacheObservable(MethodsCao methodsCao) {
        this.methodsCao = methodsCao;
    }

    public CacheObservable() {
        this(Fi.get(MethodsCao.class));
    }

    /**
     * A failing cache read is caught and returns null, so the Maybe completes empty rather than
     * erroring, and MethodsObservable.fromCache then has nothing to store.
     */
    public Maybe<List<Method>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<Method>>() {
            @Override
            public List<Method> call() {
                try {
                    return methodsCao.fetchAll();
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
