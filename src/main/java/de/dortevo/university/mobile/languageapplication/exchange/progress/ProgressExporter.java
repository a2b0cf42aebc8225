/*
 * Collects every progress record held locally for export as one flat list of LrsProgress. Rows
 * from the regular progress table come first. Each row from the failed-progress table follows,
 * converted into the regular entity by LrsProgressTracking.toRegular, so the exported list no
 * longer tells the two sources apart. The DAOs are fixed at construction, and the no-argument
 * constructor takes them from ApplicationDatabase.
 */
package de.dortevo.university.mobile.languageapplication.exchange.progress;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressFailedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ProgressExporter extends Exportable<LrsProgress> {
    private final LrsProgressDao lrsProgressDao;
    private final LrsProgressFailedDao lrsProgressFailedDao;

    public ProgressExporter(
            final LrsProgressDao lrsProgressDao,
            final LrsProgressFailedDao lrsProgressFailedDao
    ) {
        this.lrsProgressDao = lrsProgressDao;
        this.lrsProgressFailedDao = lrsProgressFailedDao;
    }

    /**
     * The two-argument constructor accepts any pair of DAOs; this one uses the application
     * database's own.
     */
    public ProgressExporter() {
        this(
                Fi.get(ApplicationDatabase.class).lrsProgressDao(),
                Fi.get(ApplicationDatabase.class).lrsProgressFailedDao()
        );
    }

    @Override
    protected List<LrsProgress> generate() throws ExportFailedException {
        List<LrsProgress> result = new ArrayList<>();

        result.addAll(lrsProgressDao.fetchAll());

        // Failed rows are converted so the list keeps the single element type LrsProgress. An
        // empty failed table leaves only the regular rows.
        for (LrsProgressFailed lrsProgressFailed: lrsProgressFailedDao.fetchAll()) {
            result.add(LrsProgressTracking.toRegular(lrsProgressFailed));
        }

        return result;
    }
}
