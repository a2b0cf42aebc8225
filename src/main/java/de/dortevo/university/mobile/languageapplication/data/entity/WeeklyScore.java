package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.Map;

/**
 * The score of the month and the score of each day of one week.
 */
public class WeeklyScore implements DataEntity {
    public final int monthly;
    public final Map<Date, Integer> weekly;

    public WeeklyScore(final int monthly, final Map<Date, Integer> weekly) {
        this.monthly = monthly;
        this.weekly = weekly;
    }
}
