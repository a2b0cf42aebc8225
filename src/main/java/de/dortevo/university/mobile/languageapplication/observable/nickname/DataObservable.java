/*
 * Reads and writes a user's nickname through the DAO, each call deferred until subscription and
 * run on the io scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.nickname;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.NicknameDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final NicknameDao nicknameDao;

    public DataObservable(NicknameDao nicknameDao) {
        this.nicknameDao = nicknameDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).nicknameDao());
    }

    /**
     * Looks the nickname up by user id; when the DAO returns null the Maybe completes empty, which
     * callers replace with an empty nickname.
     */
    public Maybe<Nickname> fetch(final String userId) {
        return Maybe.fromCallable(new Callable<Nickname>() {
            @Override
            public Nickname call() {
                return nicknameDao.fetch(userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same nickname after the write so it can be passed on; a DAO exception surfaces as
     * an error.
     */
    public Maybe<Nickname> store(final Nickname nickname) {
        return Maybe.fromCallable(new Callable<Nickname>() {
            @Override
            public Nickname call() {
                nicknameDao.store(nickname);
                return nickname;
            }
        }).subscribeOn(Schedulers.io());
    }
}
