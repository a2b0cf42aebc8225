/*
 * Wraps the translation remote call in a lazy Maybe that runs on the RxJava IO scheduler when
 * subscribed. Any Exception from the call is caught and replaced by null, and Maybe.fromCallable
 * delivers null as an empty completion. Callers therefore see either a term or nothing, and the
 * remote call never fails them with an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.api.rao.TranslationRao;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final TranslationRao translationRao;

    public ApiObservable(final TranslationRao translationRao) {
        this.translationRao = translationRao;
    }

    public ApiObservable() {
        this(Fi.get(TranslationRao.class));
    }

    /**
     * Nothing is sent until subscription, and each new subscription makes the remote call again.
     */
    public Maybe<TranslationTerm> translateTerm(final String apiEndpointTranslation, final String sourceLanguage, final String targetLanguage, final String term) {
        return Maybe.fromCallable(new Callable<TranslationTerm>() {
            @Override
            public TranslationTerm call() {
                try {
                    return translationRao.translateTerm(apiEndpointTranslation, sourceLanguage, targetLanguage, term);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
