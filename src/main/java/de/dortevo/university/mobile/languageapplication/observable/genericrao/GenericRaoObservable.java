/*
 * Runs blocking GenericRao get and post requests as RxJava Maybes whose work happens on the io
 * scheduler once subscribed. A missing result is turned into a GenericRaoException carrying the
 * requested URL. Both request methods share the one wrapped GenericRao, so a timeout set through
 * either setTimeout overload is set on the instance every later get and post goes through.
 */
package de.dortevo.university.mobile.languageapplication.observable.genericrao;

import de.dortevo.university.mobile.languageapplication.api.rao.GenericRao;
import de.dortevo.university.mobile.languageapplication.data.entity.GenericRaoResult;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.GenericRaoException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class GenericRaoObservable {
    private final GenericRao genericRao;

    public GenericRaoObservable(final GenericRao genericRao) {
        this.genericRao = genericRao;
    }

    public GenericRaoObservable() {
        this(Fi.get(GenericRao.class));
    }

    /**
     * Forwards to the wrapped GenericRao without a value; the timeout that results is decided
     * there.
     */
    public void setTimeout() {
        genericRao.setTimeout();
    }

    public void setTimeout(final int timeout) {
        genericRao.setTimeout(timeout);
    }

    /**
     * The callable runs again for every subscription, so subscribing twice sends two requests; a
     * null from genericRao.get makes the Maybe complete empty.
     */
    public Maybe<GenericRaoResult> get(final String url) {
        return Maybe.fromCallable(new Callable<GenericRaoResult>() {
            @Override
            public GenericRaoResult call() throws Exception {
                return genericRao.get(url);
            }
        }).subscribeOn(Schedulers.io())
                .doOnEvent(new BiConsumer<GenericRaoResult, Throwable>() {
                    @Override
                    public void accept(final GenericRaoResult result, final Throwable throwable) throws Exception {
                        // result is null both when the request completed empty and when it failed,
                        // so either case ends as an error: empty becomes a GenericRaoException
                        // with no cause, while a failure reaches the subscriber together with a
                        // GenericRaoException wrapping it.
                        if (result == null) {
                            throw new GenericRaoException(url, throwable);
                        }
                    }
                });
    }

    public Maybe<GenericRaoResult> post(final String url, final String contentType, final String content) {
        return Maybe.fromCallable(new Callable<GenericRaoResult>() {
            @Override
            public GenericRaoResult call() throws Exception {
                return genericRao.post(url, contentType, content);
            }
        }).subscribeOn(Schedulers.io())
                .doOnEvent(new BiConsumer<GenericRaoResult, Throwable>() {
                    @Override
                    public void accept(final GenericRaoResult result, final Throwable throwable) throws Exception {
                        // Same check as in get: only a non-null post result passes through
                        // unchanged.
                        if (result == null) {
                            throw new GenericRaoException(url, throwable);
                        }
                    }
                });
    }
}
