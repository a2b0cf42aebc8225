/*
 * Plain holder, not a Room entity, for a ranking list in which each Record pairs a username with a
 * score and a position.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

@SuppressWarnings("unused")
public class MonthlyCalculatedScore implements DataEntity {

    public final List<Record> records;

    public MonthlyCalculatedScore(final List<Record> records) {
        // The list is stored as passed, not copied, so its order and contents are whatever the
        // builder supplied.
        this.records = records;
    }

    @SuppressWarnings("unused")
    public static class Record {
        public final String username;
        public final int score;
        public final int position;

        public Record(final String username, final int score, final int position) {
            this.username = username;
            this.score = score;
            this.position = position;
        }
    }
}
