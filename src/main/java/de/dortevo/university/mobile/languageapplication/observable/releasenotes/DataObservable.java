/*
 * Wraps the release-notes dao in Maybe values that are evaluated on the RxJava io scheduler when
 * subscribed. Notes are identified by version and page. fetchAll reads the notes for a date bound.
 * store inserts a note only when no note with the same version and page is found, and markRead
 * passes a version to the dao's markRead.
 */
package de.dortevo.university.mobile.languageapplication.observable.releasenotes;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ReleaseNotesDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final ReleaseNotesDao releaseNotesDao;

    public DataObservable(final ReleaseNotesDao releaseNotesDao) {
        this.releaseNotesDao = releaseNotesDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).releaseNotesDao());
    }

    /**
     * The date filter is applied by the dao query; this method only moves the query off the
     * calling thread.
     */
    public Maybe<List<ReleaseNote>> fetchAll(final Date validUntil) {
        return Maybe.fromCallable(new Callable<List<ReleaseNote>>() {
            @Override
            public List<ReleaseNote> call() {
                return releaseNotesDao.fetchAll(
                        validUntil
                );
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<ReleaseNote> store(final ReleaseNote releaseNote) {
        return Maybe.fromCallable(new Callable<ReleaseNote>() {
            @Override
            public ReleaseNote call() {
                // The lookup by version and page makes repeated stores harmless. A second store of
                // a note whose version and page already exist skips the insert.
                if (releaseNotesDao.fetchByVersionAndPage(releaseNote.version, releaseNote.page) == null) {
                    releaseNotesDao.store(
                            releaseNote
                    );
                }

                // The input is emitted whether or not it was inserted, so subscribers cannot tell
                // a new note from a skipped one.
                return releaseNote;
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public Maybe<Boolean> markRead(final String version) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                releaseNotesDao.markRead(
                        version
                );

                // The constant true only signals that the dao call returned; a dao exception
                // reaches subscribers as onError instead.
                return true;
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

}
