/*
 * Ranking list keyed by user id instead of username, where each Record carries a score and a
 * position.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class MonthlyScore implements DataEntity {

    public final List<Record> records;

    public MonthlyScore(final List<Record> records) {
        this.records = records;
    }

    @SuppressWarnings("unused")
    public static class Record {
        public final String userId;
        public final int score;
        public final int position;

        /**
         * Not final and not set by the constructor, so it starts null until other code attaches
         * the user's offline information.
         */
        public UserOfflineInformation userOfflineInformation;

        public Record(final String userId, final int score, final int position) {
            this.userId = userId;
            this.score = score;
            this.position = position;
        }
    }
}
