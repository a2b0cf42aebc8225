/*
 * Imports progress records by adding each one not yet stored locally; it never updates or removes
 * existing rows. A record counts as already present when the DAO finds a row with the same userId
 * and updatedAt, so those two fields act as the match key. Each added row is reported through the
 * base class's log, carrying the id the database assigned.
 */
package de.dortevo.university.mobile.languageapplication.exchange.progress;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressDao;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ProgressImporter extends Importable<LrsProgress> {
    private final LrsProgressDao lrsProgressDao;

    public ProgressImporter(
            final LrsProgressDao lrsProgressDao,
            final DiffLog diffLog
    ) {
        super(diffLog);
        this.lrsProgressDao = lrsProgressDao;
    }

    public ProgressImporter(
            final LrsProgressDao lrsProgressDao
    ) {
        // Without a caller-supplied DiffLog, a new empty one is handed to the base class.
        super(new DiffLog());
        this.lrsProgressDao = lrsProgressDao;
    }

    public ProgressImporter(
            final DiffLog diffLog
    ) {
        this(
                Fi.get(ApplicationDatabase.class).lrsProgressDao(),
                diffLog
        );
    }

    public ProgressImporter() {
        this(
                Fi.get(ApplicationDatabase.class).lrsProgressDao()
        );
    }

    @Override
    protected boolean merge(final List<LrsProgress> data) throws ImportFailedException {
        for (LrsProgress incoming: data) {
            LrsProgress lrsProgress;

            // The match ignores method, headers, url and body. An incoming record with the same
            // user and timestamp as a stored one is skipped even if those fields differ.
            lrsProgress = lrsProgressDao.fetchByUserIdAndUpdatedAt(incoming.userId, incoming.updatedAt);

            if (lrsProgress == null) {
                lrsProgress = new LrsProgress(
                        incoming.userId,
                        incoming.method,
                        incoming.headers,
                        incoming.url,
                        incoming.body,
                        incoming.updatedAt
                );

                // store returns the generated row id. The object is rebuilt with that id so the
                // logged entry matches the stored row rather than the id-less one passed in.
                long id = lrsProgressDao.store(lrsProgress);

                lrsProgress = new LrsProgress(
                        id,
                        incoming.userId,
                        incoming.method,
                        incoming.headers,
                        incoming.url,
                        incoming.body,
                        incoming.updatedAt
                );

                log("add", lrsProgress);
            }
        }

        // Always returns true. An exception from the DAO leaves the loop instead, and the records
        // before it stay added.
        return true;
    }
}
