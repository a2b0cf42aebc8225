/*
 * Runs two bulk local deletions through the DAOs as lazy Maybe<Boolean> sources. The sources run
 * on the io scheduler, so the database work happens off the subscribing thread.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.delete;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineInformationDao;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final UserDao userDao;
    private final UserOfflineInformationDao userOfflineInformationDao;

    public DataObservable(final UserDao userDao,
                          final UserOfflineInformationDao userOfflineInformationDao) {
        this.userDao = userDao;
        this.userOfflineInformationDao = userOfflineInformationDao;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once for each DAO and takes userDao and
     * userOfflineInformationDao from the results.
     */
    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userOfflineInformationDao());
    }

    /**
     * Emits true once deleteAll returns. It never emits false, so a failure shows up only as
     * onError thrown from the DAO call.
     */
    public Maybe<Boolean> deleteUserOfflineInformation() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                userOfflineInformationDao.deleteAll();

                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Follows the same pattern for deleteAllAnonymousInactive: the Boolean only signals that the
     * DAO call returned.
     */
    public Maybe<Boolean> deleteAllAnonymousInactive() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                userDao.deleteAllAnonymousInactive();

                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

}
