/*
 * Turns a comma-separated text of Feature names into a list, or wraps a list given directly.
 */
package de.dortevo.university.mobile.languageapplication.feature;

import java.util.ArrayList;
import java.util.List;

public class Features {
    public final List<Feature> list;

    public Features(final List<Feature> list) {
        this.list = list;
    }

    public Features(final String list) {
        this.list = parse(list);
    }

    public static List<Feature> parse(final String list) {
        List<Feature> parsed = new ArrayList<>();
        // A null text yields an empty list rather than an exception.
        if (list != null) {
            String[] parts = list.split(",");
            for (String part : parts) {
                // Names are trimmed and matched case-sensitively. Unknown ones such as "foo" are
                // dropped, so "noDownloads, foo" gives just noDownloads, and repeated names stay
                // repeated.
                try {
                    parsed.add(Feature.valueOf(part.trim()));
                } catch (IllegalArgumentException e) {
                    //ignore
                }
            }
        }
        return parsed;
    }
}
