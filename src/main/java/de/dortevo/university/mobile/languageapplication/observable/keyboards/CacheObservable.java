/*
 * Reads the keyboards held by KeyboardsCao as a Maybe run on the RxJava io scheduler.
 * KeyboardsObservable.fromCache copies that result into the database.
 */
package de.dortevo.university.mobile.languageapplication.observable.keyboards;

import de.dortevo.university.mobile.languageapplication.cache.cao.KeyboardsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final KeyboardsCao keyboardsCao;

    public CacheObservable(KeyboardsCao keyboardsCao) {
        this.keyboardsCao = keyboardsCao;
    }

    public CacheObservable() {
        this(Fi.get(KeyboardsCao.class));
    }

    public Maybe<List<Keyboard>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Keyboard>>() {
                    @Override
                    public List<Keyboard> call() {
                        // An exception or a null list makes the Maybe complete empty, so fromCache
                        // then stores nothing and also completes empty.
                        try {
                            return keyboardsCao.fetchAll();
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
