/*
 * Runs translation-term database reads and writes as lazy Maybes on the IO scheduler. Unlike the
 * remote and cache wrappers, this class does not catch DAO exceptions, so they reach subscribers
 * as errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.TranslationTermDao;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final TranslationTermDao translationTermDao;

    public DataObservable(TranslationTermDao translationTermDao) {
        this.translationTermDao = translationTermDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).translationTermDao());
    }

    /**
     * A null result from the DAO, meaning no stored row matched, ends as an empty Maybe.
     */
    public Maybe<TranslationTerm> fetch(final String sourceLanguage, final String targetLanguage, final String term) {
        return Maybe.fromCallable(new Callable<TranslationTerm>() {
            @Override
            public TranslationTerm call() {
                return translationTermDao.fetch(sourceLanguage, targetLanguage, term);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<TranslationTerm> store(final TranslationTerm translationTerm) {
        return Maybe.fromCallable(new Callable<TranslationTerm>() {
            @Override
            public TranslationTerm call() {
                // Any row for the same source language, target language and term is deleted first,
                // so the stored term takes the place of an earlier one for that triple.
                translationTermDao.delete(translationTerm.sourceLanguage, translationTerm.targetLanguage, translationTerm.term);
                translationTermDao.store(translationTerm);
                // Emits the same instance that was passed in, so callers can chain on it.
                return translationTerm;
            }
        }).subscribeOn(Schedulers.io());
    }
}
