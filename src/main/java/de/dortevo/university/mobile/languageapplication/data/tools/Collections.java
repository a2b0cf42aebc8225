/*
 * String joining helpers: joinStrings hands the work to String.join, and joinLongs builds the text
 * by hand because its items are not strings.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import java.util.List;

/**
 * Joins list items into one string, comma-separated unless another separator is given.
 */
public class Collections {

    private Collections() {
    }

    public static String joinStrings(final List<String> items) {
        return joinStrings(items, ",");
    }

    public static String joinStrings(final List<String> items, final String separator) {
        return String.join(separator, items);
    }

    public static String joinLongs(final List<Long> items) {
        final StringBuilder builder = new StringBuilder();
        for (final Long item : items) {
            // A separator goes before every item except the first; for example [1, 2, 3] gives
            // 1,2,3, an empty list gives an empty string, and a null item is written as null.
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
