/*
 * Wraps the blocking AudioFeedbackRao fetch in an RxJava Maybe that runs on the io scheduler. Any
 * exception becomes an empty completion, so callers get either a list or nothing.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.api.rao.AudioFeedbackRao;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final AudioFeedbackRao audioFeedbackRao;

    public ApiObservable(final AudioFeedbackRao audioFeedbackRao) {
        this.audioFeedbackRao = audioFeedbackRao;
    }
    public ApiObservable() {
        this(Fi.get(AudioFeedbackRao.class));
    }

    /**
     * Nothing runs until subscription. The arguments reach the rao in the order endpoint, type,
     * language, while callers in AudioFeedbackObservable pass them in that same order.
     */
    public Maybe<List<AudioFeedback>> fetchAll(final String apiEndpointAudioFeedback, final String type, final String language) {
        return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
            @Override
            public List<AudioFeedback> call() {
                try {
                    return audioFeedbackRao.fetchAll(apiEndpointAudioFeedback, type, language);
                } catch (Exception e) {
                    // A null from the callable makes Maybe.fromCallable complete empty, so a
                    // failed request yields no item rather than an error. A null list from the rao
                    // is handled the same way.
                    return null;
                }
            }
        })
                .subscribeOn(Schedulers.io());
    }
}
