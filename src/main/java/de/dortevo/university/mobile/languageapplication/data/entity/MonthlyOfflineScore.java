/*
 * Room entity holding one score per user, language, year and month. The four columns together form
 * the composite primary key, so a second row for the same user, language and month collides with
 * the first.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

@SuppressWarnings("unused")
@Entity(
        tableName = "monthly_offline_score",
        primaryKeys = {"user_id", "language", "year", "month"},
        indices = {@Index("user_id"), @Index("language"), @Index("year"), @Index("month")}
)
public class MonthlyOfflineScore implements DataEntity {

    // The only non-final field, so userId can be reassigned after construction while the other key
    // parts cannot.
    @NonNull
    @ColumnInfo(name = "user_id")
    public String userId;
    @NonNull
    @ColumnInfo(name = "language")
    public final String language;
    // Year and month are plain ints, and this class does no range check on either.
    @ColumnInfo(name = "year")
    public final int year;
    @ColumnInfo(name = "month")
    public final int month;
    @ColumnInfo(name = "score")
    public final int score;

    public MonthlyOfflineScore(
            final String userId,
            final String language,
            final int year,
            final int month,
            final int score) {

        this.userId = userId;
        this.language = language;
        this.year = year;
        this.month = month;
        this.score = score;
    }
}
