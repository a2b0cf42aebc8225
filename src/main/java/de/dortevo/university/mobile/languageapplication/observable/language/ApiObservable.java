/*
 * Wraps the two blocking language fetches of LanguageRao in lazy Maybe sources that run on the
 * RxJava io scheduler when subscribed. Any exception from the remote call is caught and turned
 * into null, which Maybe.fromCallable reports as an empty completion, so callers see either a list
 * or nothing, never an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.language;

import de.dortevo.university.mobile.languageapplication.api.rao.LanguageRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final LanguageRao languageRao;

    public ApiObservable(final LanguageRao languageRao) {
        this.languageRao = languageRao;
    }

    /**
     * Delegates to the other constructor with the LanguageRao returned by Fi.get.
     */
    public ApiObservable() {
        this(
            Fi.get(LanguageRao.class)
        );
    }

    /**
     * The endpoint is passed through unchanged, and the request runs only on subscription, once
     * for each subscription.
     */
    public Maybe<List<Language>> fetchAll(final String apiEndpointLanguages) {
        return Maybe.<List<Language>>fromCallable(new Callable<List<Language>>() {
            @Override
            public List<Language> call() {
                try {
                    return languageRao.fetchAll(apiEndpointLanguages);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same contract as fetchAll: a thrown exception or a null result from the RAO completes empty.
     */
    public Maybe<List<Language>> fetchAllContentLanguages(final String apiEndpointContentLanguages) {
        return Maybe.<List<Language>>fromCallable(new Callable<List<Language>>() {
            @Override
            public List<Language> call() {
                try {
                    return languageRao.fetchAllContentLanguages(apiEndpointContentLanguages);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
