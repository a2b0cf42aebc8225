package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class MonthlyOfflineScore implements DataEntity {

    /**
     * Only userId is non-final, so it can be reassigned after construction; language, year, month
     * and score cannot.
     */
    public String userId;
    public final String language;
    public final int year;
    public final int month;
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
