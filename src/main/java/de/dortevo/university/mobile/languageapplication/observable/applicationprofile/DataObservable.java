/*
 * Runs ApplicationProfileDao operations as lazy Maybes on the IO scheduler. Stored entries come
 * back as new objects carrying the row id the DAO reports, so the passed-in or built entities are
 * never updated in place. Entries are grouped by an operation string: both store variants insert a
 * row, storeOnly first calls deleteByOperation, and the fetch methods read by operation or read
 * all rows. A null DAO result makes a Maybe complete empty, and DAO exceptions become Maybe
 * errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.applicationprofile;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ApplicationProfileDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    @NonNull
    private final ApplicationProfileDao applicationProfileDao;

    public DataObservable(@NonNull final ApplicationProfileDao applicationProfileDao) {
        this.applicationProfileDao = applicationProfileDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).applicationProfileDao());
    }

    @NonNull
    public Maybe<ApplicationProfile> store(@NonNull final ApplicationProfile applicationProfile) {
        return Maybe.fromCallable(new Callable<ApplicationProfile>() {
            @Override
            public ApplicationProfile call() {
                // The caller's entity is left as it was; the returned one combines its fields with
                // the row id returned by the DAO.
                long rowId = applicationProfileDao.store(applicationProfile);

                return new ApplicationProfile(
                        rowId,
                        applicationProfile.operation,
                        applicationProfile.value,
                        applicationProfile.updatedAt);
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<ApplicationProfile> store(@NonNull final String operation,
                                           @NonNull final String value) {
        return Maybe.fromCallable(new Callable<ApplicationProfile>() {
            @Override
            public ApplicationProfile call() {
                // A single Date is taken, so the stored row and the returned entity carry the
                // identical timestamp.
                Date updatedAt = new Date();

                // 0L is passed as the id; the returned entity uses the id the DAO hands back
                // instead.
                long rowId = applicationProfileDao.store(
                        new ApplicationProfile(0L, operation, value, updatedAt));

                return new ApplicationProfile(
                        rowId,
                        operation,
                        value,
                        updatedAt
                );
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<ApplicationProfile> storeOnly(@NonNull final String operation,
                                               @NonNull final String value) {
        return Maybe.fromCallable(new Callable<ApplicationProfile>() {
            @Override
            public ApplicationProfile call() {
                // Clearing the operation's rows before inserting is the only step that separates
                // storeOnly from store(operation, value). The new row gets its own fresh
                // timestamp.
                applicationProfileDao.deleteByOperation(operation);

                Date updatedAt = new Date();

                long rowId = applicationProfileDao.store(
                        new ApplicationProfile(0L, operation, value, updatedAt));

                return new ApplicationProfile(
                        rowId,
                        operation,
                        value,
                        updatedAt
                );
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<List<ApplicationProfile>> fetch(@NonNull final String operation) {
        return Maybe.fromCallable(new Callable<List<ApplicationProfile>>() {
            @Override
            public List<ApplicationProfile> call() {
                return applicationProfileDao.fetchByOperation(operation);
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<ApplicationProfile> fetchOnly(@NonNull final String operation) {
        return Maybe.fromCallable(new Callable<ApplicationProfile>() {
            @Override
            public ApplicationProfile call() {
                // Null when the DAO finds nothing, which completes the Maybe empty rather than
                // emitting.
                return applicationProfileDao.fetchOnlyByOperation(operation);
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<List<ApplicationProfile>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<ApplicationProfile>>() {
            @Override
            public List<ApplicationProfile> call() {
                return applicationProfileDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }
}
