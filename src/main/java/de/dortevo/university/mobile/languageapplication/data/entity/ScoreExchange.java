/*
 * Bundles per-unit scores with monthly offline scores so both lists travel as one object. Each
 * list is kept as passed.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class ScoreExchange implements DataEntity {

    public final List<Score> scores;

    public final List<MonthlyOfflineScore> monthlyOfflineScores;

    public ScoreExchange(final List<Score> scores, final List<MonthlyOfflineScore> monthlyOfflineScores) {
        this.scores = scores;
        this.monthlyOfflineScores = monthlyOfflineScores;
    }
}
