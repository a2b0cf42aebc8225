package de.dortevo.university.mobile.languageapplication.data.tools;

import java.util.Date;

public class Dates {

    private Dates() {
    }

    /**
     * Orders by time; null comes before every date, and two nulls are equal.
     */
    public static int compare(final Date date1, final Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }
}
