/*
 * Wraps each audio feedback dao call in a lazy Maybe that runs the blocking call on the RxJava io
 * scheduler, so a caller can subscribe from any thread and get the result as a signal. Nothing
 * reaches the database until the Maybe is subscribed, and each new subscription runs the dao call
 * again. Reads emit the dao's list as returned. Writes emit their own argument, or true, once the
 * dao call returns without throwing.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AudioFeedbackDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

/**
 * Audio Feedback Data Observable
 */
public class DataObservable {
    /**
     * The only dependency, and every method delegates to it; the first constructor lets a caller
     * supply any dao implementation.
     */
    private final AudioFeedbackDao audioFeedbackDao;

    /**
     * Audio Feedback Data Observable Constructor
     *
     * @param audioFeedbackDao
     *         audio feedback dao
     */
    public DataObservable(final AudioFeedbackDao audioFeedbackDao) {
        this.audioFeedbackDao = audioFeedbackDao;
    }

    /**
     * Audio Feedback Data Observable Constructor
     */
    public DataObservable() {
        // Delegates to the other constructor with the dao taken from the ApplicationDatabase
        // object got through Fi.get, so both constructors end by setting the same single field.
        this(
                Fi.get(ApplicationDatabase.class).audioFeedbackDao()
        );
    }

    /**
     * Fetch all
     *
     * @return list
     */
    public Maybe<List<AudioFeedback>> fetchAll() {
        // Maybe.fromCallable emits the returned list, completes empty if the dao returns null, and
        // signals onError if it throws; subscribeOn moves the call off the subscribing thread.
        return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
            @Override
            public List<AudioFeedback> call() {
                return audioFeedbackDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Fetch by language
     *
     * @param language
     * @return list
     */
    public Maybe<List<AudioFeedback>> fetchByLanguage(final String language) {
        // The language string is captured unchanged, so filtering is left entirely to the dao and
        // a null or unknown language goes straight through.
        return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
            @Override
            public List<AudioFeedback> call() {
                return audioFeedbackDao.fetchByLanguage(language);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Fetch by language and type
     *
     * @param language
     * @param type
     * @return list
     */
    public Maybe<List<AudioFeedback>> fetchByLanguageAndType(final String language,
                                                             final String type) {
        // Same pattern as fetchByLanguage, with both filter values handed to the dao in this
        // order.
        return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
            @Override
            public List<AudioFeedback> call() {
                return audioFeedbackDao.fetchByLanguageAndType(language, type);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Store
     *
     * @param audioFeedback
     * @return audio feedback
     */
    public Maybe<AudioFeedback> store(final AudioFeedback audioFeedback) {
        return Maybe.fromCallable(new Callable<AudioFeedback>() {
            @Override
            public AudioFeedback call() {
                // Nothing is read back from the database; the instance given in is emitted, so
                // success means only that store returned without throwing.
                audioFeedbackDao.store(audioFeedback);
                return audioFeedback;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Store all
     *
     * @param audioFeedbacks
     * @return list
     */
    public Maybe<List<AudioFeedback>> storeAll(final List<AudioFeedback> audioFeedbacks) {
        return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
            @Override
            public List<AudioFeedback> call() {
                // The emitted list is the caller's own list object, not a fresh query result.
                audioFeedbackDao.storeAll(audioFeedbacks);
                return audioFeedbacks;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Delete all
     *
     * @return maybe boolean flag
     */
    public Maybe<Boolean> deleteAll() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The emitted true only marks that deleteAll returned; a failure arrives as
                // onError, never as false.
                audioFeedbackDao.deleteAll();
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

}
