/*
 * Gives RxJava access to two tables of progress records, regular LrsProgress entries and
 * LrsProgressFailed entries, through their DAOs. Every method returns a lazy Maybe on the io
 * scheduler whose callable runs the DAO call only when subscribed; DAO exceptions surface as
 * errors and a null result completes empty. Store and delete emit their own argument, and the two
 * import methods merge external lists into the tables while skipping records already present.
 */
package de.dortevo.university.mobile.languageapplication.observable.lrs;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressFailedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final LrsProgressDao lrsProgressDao;
    private final LrsProgressFailedDao lrsProgressFailedDao;

    public DataObservable(final LrsProgressDao lrsProgressDao, final LrsProgressFailedDao lrsProgressFailedDao) {
        this.lrsProgressDao = lrsProgressDao;
        this.lrsProgressFailedDao = lrsProgressFailedDao;
    }

    /**
     * Fi.get(ApplicationDatabase.class) is called once for each DAO.
     */
    public DataObservable() {
        this(
            Fi.get(ApplicationDatabase.class).lrsProgressDao(),
            Fi.get(ApplicationDatabase.class).lrsProgressFailedDao()
        );
    }

    /**
     * Filtering by user happens in the DAO query.
     */
    public Maybe<List<LrsProgress>> fetchByUserId(final String userId) {
        return Maybe.<List<LrsProgress>>fromCallable(new Callable<List<LrsProgress>>() {
            @Override
            public List<LrsProgress> call() {
                return lrsProgressDao.fetchByUserId(userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<LrsProgress>> fetchAll() {
        return Maybe.<List<LrsProgress>>fromCallable(new Callable<List<LrsProgress>>() {
            @Override
            public List<LrsProgress> call() {
                return lrsProgressDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailed() {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                return lrsProgressFailedDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedByUserId(final String userId) {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                return lrsProgressFailedDao.fetchByUserId(userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The Date bound is handed to the DAO unchanged, so whether it is inclusive depends on the DAO
     * query.
     */
    public Maybe<List<LrsProgressFailed>> fetchAllFailedAfter(final Date after) {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                return lrsProgressFailedDao.fetchAllAfter(after);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedBefore(final Date before) {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                return lrsProgressFailedDao.fetchAllBefore(before);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The arguments go to the DAO in the order before, after, exactly as received.
     */
    public Maybe<List<LrsProgressFailed>> fetchAllFailedBetween(final Date before, final Date after) {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                return lrsProgressFailedDao.fetchAllBetween(before, after);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same instance after the DAO store returns, so later steps can chain on the stored
     * record.
     */
    public Maybe<LrsProgress> store(final LrsProgress lrsProgress) {
        return Maybe.<LrsProgress>fromCallable(new Callable<LrsProgress>() {
            @Override
            public LrsProgress call() {
                lrsProgressDao.store(lrsProgress);

                return lrsProgress;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Overload for failed entries with the same contract as the regular store.
     */
    public Maybe<LrsProgressFailed> store(final LrsProgressFailed lrsProgressFailed) {
        return Maybe.<LrsProgressFailed>fromCallable(new Callable<LrsProgressFailed>() {
            @Override
            public LrsProgressFailed call() {
                lrsProgressFailedDao.store(lrsProgressFailed);

                return lrsProgressFailed;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the record that was passed in after deleting it, even though it is no longer in the
     * table.
     */
    public Maybe<LrsProgress> delete(final LrsProgress lrsProgress) {
        return Maybe.<LrsProgress>fromCallable(new Callable<LrsProgress>() {
            @Override
            public LrsProgress call() {
                lrsProgressDao.delete(lrsProgress);

                return lrsProgress;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<LrsProgressFailed> delete(final LrsProgressFailed lrsProgressFailed) {
        return Maybe.<LrsProgressFailed>fromCallable(new Callable<LrsProgressFailed>() {
            @Override
            public LrsProgressFailed call() {
                lrsProgressFailedDao.delete(lrsProgressFailed);

                return lrsProgressFailed;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Keeps one row per user id and updatedAt pair: each record is looked up by those two fields
     * and stored as a freshly built LrsProgress only when no row matches.
     */
    public Maybe<List<LrsProgress>> importLrsProgress(final List<LrsProgress> lrsProgress) {
        return Maybe.<List<LrsProgress>>fromCallable(new Callable<List<LrsProgress>>() {
            @Override
            public List<LrsProgress> call() {
                for (LrsProgress progress : lrsProgress) {
                    // Each lookup sees rows stored earlier in this loop, so duplicates inside the
                    // input collapse too. Example: two input records for user u with the same
                    // updatedAt t; the first finds nothing and is stored, the second finds the
                    // first and is skipped.
                    LrsProgress existing = lrsProgressDao.fetchByUserIdAndUpdatedAt(progress.userId, progress.updatedAt);
                    if (existing == null) {
                        // A new object is built from the copied fields, so the input instance
                        // itself is never handed to the DAO.
                        lrsProgressDao.store(new LrsProgress(
                                progress.userId,
                                progress.method,
                                progress.headers,
                                progress.url,
                                progress.body,
                                progress.updatedAt
                        ));
                    }
                }

                // Emits the input list as given, including skipped records, so the result does not
                // tell which ones were stored.
                return lrsProgress;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same merge for failed entries, keyed by user id and updatedAt; error and failedAt are copied
     * but play no part in detecting duplicates.
     */
    public Maybe<List<LrsProgressFailed>> importLrsProgressFailed(final List<LrsProgressFailed> lrsProgressFailed) {
        return Maybe.<List<LrsProgressFailed>>fromCallable(new Callable<List<LrsProgressFailed>>() {
            @Override
            public List<LrsProgressFailed> call() {
                for (LrsProgressFailed failed : lrsProgressFailed) {
                    LrsProgressFailed existing = lrsProgressFailedDao.fetchByUserIdAndUpdatedAt(failed.userId, failed.updatedAt);
                    if (existing == null) {
                        lrsProgressFailedDao.store(new LrsProgressFailed(
                                failed.userId,
                                failed.method,
                                failed.headers,
                                failed.url,
                                failed.body,
                                failed.error,
                                failed.updatedAt,
                                failed.failedAt
                        ));
                    }
                }

                return lrsProgressFailed;
            }
        }).subscribeOn(Schedulers.io());
    }
}
