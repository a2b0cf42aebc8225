/*
 * Merges an imported ScoreExchange into the local score tables, keeping for each key the higher of
 * the local and imported values. Scores are matched by user and content unit, and monthly offline
 * scores by user, language, year and month. A record is written only when no local match exists or
 * the local value is strictly lower. Each replacement is logged as a delete of the old record and
 * an add of the new one. Data of any size other than one element is ignored, and true is returned.
 */
package de.dortevo.university.mobile.languageapplication.exchange.score;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MonthlyOfflineScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreDao;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ScoreImporter extends Importable<ScoreExchange> {
    private final ScoreDao scoreDao;
    private final MonthlyOfflineScoreDao monthlyOfflineScoreDao;

    public ScoreImporter(
            final ScoreDao scoreDao,
            final MonthlyOfflineScoreDao monthlyOfflineScoreDao,
            final DiffLog diffLog
    ) {
        super(diffLog);
        this.scoreDao = scoreDao;
        this.monthlyOfflineScoreDao = monthlyOfflineScoreDao;
    }

    public ScoreImporter(
            final ScoreDao scoreDao,
            final MonthlyOfflineScoreDao monthlyOfflineScoreDao
    ) {
        super(new DiffLog());
        this.scoreDao = scoreDao;
        this.monthlyOfflineScoreDao = monthlyOfflineScoreDao;
    }

    public ScoreImporter(final DiffLog diffLog) {
        this(
                Fi.get(ApplicationDatabase.class).scoreDao(),
                Fi.get(ApplicationDatabase.class).monthlyOfflineScoreDao(),
                diffLog
        );
    }

    public ScoreImporter() {
        this(
                Fi.get(ApplicationDatabase.class).scoreDao(),
                Fi.get(ApplicationDatabase.class).monthlyOfflineScoreDao()
        );
    }

    @Override
    protected boolean merge(final List<ScoreExchange> data) throws ImportFailedException {
        // Becomes false when any score fails to store. The loop goes on with the remaining scores,
        // so one bad row does not stop the rest.
        boolean allStored = true;

        // Only the single-element shape produced by the score export is merged. An empty list or
        // several exchanges skip both loops, so allStored stays true.
        if (data.size() == 1) {
            List<Score> scores = data.get(0).scores;
            Score score;
            Score scoreExists;

            List<MonthlyOfflineScore> monthlyOfflineScores = data.get(0).monthlyOfflineScores;
            MonthlyOfflineScore monthlyOfflineScore;
            MonthlyOfflineScore monthlyOfflineScoreExists;

            for (int i = 0; i < scores.size(); i++) {
                score = scores.get(i);

                scoreExists = scoreDao.fetchByUserIdAndContentUnitId(score.userId, score.contentUnitId);

                // Example: local 0.5 and incoming 0.75 compare to a negative value, so the
                // incoming score is stored. Equal values compare to 0 and keep the local row.
                if (
                        scoreExists == null ||
                        Double.compare(scoreExists.value,  score.value) < 0
                ) {
                    try {
                        scoreDao.store(score);
                        // The log entries are written only after store returns, so a failed store
                        // leaves neither a delete nor an add in the log.
                        if (scoreExists != null) {
                            log("delete", scoreExists);
                        }
                        log("add", score);
                    } catch (Throwable t) {
                        // a record that cannot be stored is skipped and fails the merge
                        allStored = false;
                    }
                }
            }

            // Monthly offline scores are handled after all scores. Here a failure from store is
            // not caught, so it propagates out of merge with the score changes already stored.
            for (int i = 0; i < monthlyOfflineScores.size(); i++) {
                monthlyOfflineScore = monthlyOfflineScores.get(i);

                monthlyOfflineScoreExists = monthlyOfflineScoreDao.fetchForUserId(
                        monthlyOfflineScore.userId, monthlyOfflineScore.language,
                        monthlyOfflineScore.year, monthlyOfflineScore.month
                );

                // Plain less-than: local 40 and incoming 40 keeps the local row, and only a
                // strictly higher imported score replaces it.
                if (
                        monthlyOfflineScoreExists == null ||
                        monthlyOfflineScoreExists.score < monthlyOfflineScore.score
                ) {
                    // Here the delete is logged before store runs, so the entry is already in the
                    // log if store then throws.
                    if (monthlyOfflineScoreExists != null) {
                        log("delete", monthlyOfflineScoreExists);
                    }

                    monthlyOfflineScoreDao.store(monthlyOfflineScore);
                    log("add", monthlyOfflineScore);
                }
            }
        }

        return allStored;
    }
}
