/*
 * Packs all stored scores and monthly offline scores into a single ScoreExchange and exports it as
 * a list of exactly one element. Both tables are read in full, with no filtering by user. The
 * score importer merges only data of this one-element shape.
 */
package de.dortevo.university.mobile.languageapplication.exchange.score;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MonthlyOfflineScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreDao;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.Arrays;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ScoreExporter extends Exportable<ScoreExchange> {
    private final ScoreDao scoreDao;
    private final MonthlyOfflineScoreDao monthlyOfflineScoreDao;

    public ScoreExporter(
            final ScoreDao scoreDao,
            final MonthlyOfflineScoreDao monthlyOfflineScoreDao
    ) {
        this.scoreDao = scoreDao;
        this.monthlyOfflineScoreDao = monthlyOfflineScoreDao;
    }

    public ScoreExporter() {
        this(
                Fi.get(ApplicationDatabase.class).scoreDao(),
                Fi.get(ApplicationDatabase.class).monthlyOfflineScoreDao()
        );
    }

    @Override
    protected List<ScoreExchange> generate() throws ExportFailedException {
        // Both reads finish before the exchange is built. Empty tables still yield a one-element
        // result whose exchange holds the two fetched lists.
        List<Score> scores = scoreDao.fetchAll();
        List<MonthlyOfflineScore> monthlyOfflineScores = monthlyOfflineScoreDao.fetchAll();

        // Arrays.asList returns a fixed-size list, so callers cannot add elements to or remove
        // them from the result.
        return Arrays.asList(
                new ScoreExchange(scores, monthlyOfflineScores)
        );
    }
}
