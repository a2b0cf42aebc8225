/*
 * Runs LanguageDao reads and writes as lazy Maybe sources on the io scheduler, so nothing touches
 * the database until subscription. Unlike the API and cache wrappers, exceptions here are not
 * caught and reach the subscriber as errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.language;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.LanguageDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final LanguageDao languageDao;

    public DataObservable(final LanguageDao languageDao) {
        this.languageDao = languageDao;
    }

    public DataObservable() {
        this(
            Fi.get(ApplicationDatabase.class).languageDao()
        );
    }

    /**
     * An empty table gives an empty list, which is still emitted as a value; only a null return
     * from the DAO completes empty.
     */
    public Maybe<List<Language>> fetchAll() {
        return Maybe.<List<Language>>fromCallable(new Callable<List<Language>>() {
            @Override
            public List<Language> call() {
                return languageDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the whole table: deleteAll runs first, then each entry is stored one by one in list
     * order, and the same list instance is emitted. Passing an empty list just clears the table.
     */
    public Maybe<List<Language>> storeAll(final List<Language> languages) {
        return Maybe.<List<Language>>fromCallable(new Callable<List<Language>>() {
            @Override
            public List<Language> call() {
                languageDao.deleteAll();

                for (Language language: languages) {
                    languageDao.store(language);
                }

                return languages;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the argument itself after the DAO store returns.
     */
    public Maybe<Language> store(final Language language) {
        return Maybe.<Language>fromCallable(new Callable<Language>() {
            @Override
            public Language call() {
                languageDao.store(language);

                return language;
            }
        }).subscribeOn(Schedulers.io());
    }


}
