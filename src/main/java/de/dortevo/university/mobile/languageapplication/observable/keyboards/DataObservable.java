/*
 * Database side of the keyboards: each method runs one or two KeyboardsDao calls inside a Maybe on
 * the RxJava io scheduler. Unlike the API and cache wrappers, no exception is caught here, so a
 * DAO failure reaches the subscriber as an error. The writes emit the value they were given, which
 * lets KeyboardsObservable chain a download straight into a store and then filter the stored
 * result.
 */
package de.dortevo.university.mobile.languageapplication.observable.keyboards;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.KeyboardsDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final KeyboardsDao keyboardsDao;

    public DataObservable(KeyboardsDao keyboardsDao) {
        this.keyboardsDao = keyboardsDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).keyboardsDao());
    }

    public Maybe<Keyboard> store(final Keyboard keyboard) {
        return Maybe
                .fromCallable(new Callable<Keyboard>() {
                    @Override
                    public Keyboard call() {
                        // Deleting by language before inserting makes the new record replace
                        // whatever was stored for that language. The same Keyboard instance is
                        // then emitted.
                        keyboardsDao.deleteByLanguage(keyboard.language);
                        keyboardsDao.store(keyboard);
                        return keyboard;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<Keyboard>> storeAll(final List<Keyboard> keyboards) {
        return Maybe
                .fromCallable(new Callable<List<Keyboard>>() {
                    @Override
                    public List<Keyboard> call() {
                        // The whole table is cleared before inserting, so any keyboard missing
                        // from the new list is dropped. An empty list leaves the table empty and
                        // emits the empty list.
                        keyboardsDao.deleteAll();
                        keyboardsDao.storeAll(keyboards);
                        return keyboards;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<Keyboard>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Keyboard>>() {
                    @Override
                    public List<Keyboard> call() {
                        // A null from the DAO completes the Maybe empty.
                        return keyboardsDao.fetchAll();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Keyboard> fetchByLanguage(final String language) {
        return Maybe
                .fromCallable(new Callable<Keyboard>() {
                    @Override
                    public Keyboard call() {
                        return keyboardsDao.fetchByLanguage(language);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Emits true once the DAO call has returned.
                        keyboardsDao.resetUpdatedAt();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
