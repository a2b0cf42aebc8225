/*
 * Wraps each user-log DAO call in a lazy Maybe that does its work on the RxJava io scheduler only
 * once subscribed. Writes emit a UserLog carrying the id that store returns. Reads pass DAO
 * results straight through. A null result makes the Maybe complete empty instead of emitting.
 */
package de.dortevo.university.mobile.languageapplication.observable.userlog;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserLogDao;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final UserLogDao userLogDao;

    public DataObservable(final UserLogDao userLogDao) {
        this.userLogDao = userLogDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).userLogDao());
    }

    /**
     * Stores the given entry and emits a new UserLog with the returned id and all other fields
     * copied. The argument object itself is not modified.
     */
    public Maybe<UserLog> log(final UserLog userLog) {
        return Maybe.fromCallable(new Callable<UserLog>() {
            @Override
            public UserLog call() {
                long id = userLogDao.store(userLog);

                return new UserLog(id, userLog.userId, userLog.event, userLog.note, userLog.updatedAt);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserLog> log(final String userId, final String event, final String note) {
        return Maybe.fromCallable(new Callable<UserLog>() {
            @Override
            public UserLog call() {
                // One Date is shared by the stored row and the emitted copy, so both carry exactly
                // the same timestamp.
                Date now = new Date();
                // Passes 0 as the id; the emitted value uses whatever id store returns instead.
                long id = userLogDao.store(new UserLog(0, userId, event, note, now));

                return new UserLog(id, userId, event, note, now);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserLog> logOnly(final String userId, final String event, final String note) {
        return Maybe.fromCallable(new Callable<UserLog>() {
            @Override
            public UserLog call() {
                // The delete runs before the insert, so the row written just below is not among
                // those removed for this user and event.
                userLogDao.deleteByUserIdAndEvent(userId, event);

                Date now = new Date();
                long id = userLogDao.store(new UserLog(0, userId, event, note, now));

                return new UserLog(id, userId, event, note, now);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A null list from the DAO completes the Maybe empty, while a non-null list is emitted even
     * when it holds no entries.
     */
    public Maybe<List<UserLog>> logsFor(final String userId) {
        return Maybe.fromCallable(new Callable<List<UserLog>>() {
            @Override
            public List<UserLog> call() {
                return userLogDao.fetchByUser(userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<UserLog>> logsFor(final String userId, final String event) {
        return Maybe.fromCallable(new Callable<List<UserLog>>() {
            @Override
            public List<UserLog> call() {
                return userLogDao.fetchByUserAndEvent(userId, event);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserLog> logsOnlyFor(final String userId, final String event) {
        return Maybe.fromCallable(new Callable<UserLog>() {
            @Override
            public UserLog call() {
                return userLogDao.fetchOnlyByUserAndEvent(userId, event);
            }
        }).subscribeOn(Schedulers.io());
    }
}
