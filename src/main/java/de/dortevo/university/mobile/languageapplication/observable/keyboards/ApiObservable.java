/*
 * Wraps the two blocking keyboard requests of KeyboardsRao, one for all keyboards and one for a
 * single language, in Maybes that run on the RxJava io scheduler when subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.keyboards;

import de.dortevo.university.mobile.languageapplication.api.rao.KeyboardsRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final KeyboardsRao keyboardsRao;

    public ApiObservable(KeyboardsRao keyboardsRao) {
        this.keyboardsRao = keyboardsRao;
    }

    public ApiObservable() {
        this(Fi.get(KeyboardsRao.class));
    }

    public Maybe<List<Keyboard>> fetchAll(final String apiEndpointKeyboards) {
        return Maybe
                .fromCallable(new Callable<List<Keyboard>>() {
                    @Override
                    public List<Keyboard> call() {
                        // Exceptions become null, which makes the Maybe complete empty instead of
                        // failing. KeyboardsObservable treats that emptiness as a failed download.
                        try {
                            return keyboardsRao.fetchAll(apiEndpointKeyboards);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The endpoint passed in already carries the language as a query parameter, and the language
     * is also handed to the Rao.
     */
    public Maybe<Keyboard> fetchByLanguage(final String apiEndpointKeyboards, final String language) {
        return Maybe
                .fromCallable(new Callable<Keyboard>() {
                    @Override
                    public Keyboard call() throws Exception {
                        // Every Exception is caught, so none of the declared checked exceptions
                        // leaves call(). A failure ends as an empty Maybe, as in fetchAll.
                        try {
                            return keyboardsRao.fetchByLanguage(apiEndpointKeyboards, language);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
