/*
 * Holds one process-wide list of enabled features in a static field, with no instances. enable
 * adds a feature only if it is absent, so these methods never create duplicates and a single
 * remove in disable takes a feature out completely. The list overloads apply the single-feature
 * versions one by one, and clear empties the list.
 */
package de.dortevo.university.mobile.languageapplication.feature;

import java.util.ArrayList;
import java.util.List;

public final class RuntimeFeatures {
    private RuntimeFeatures() {
    }

    public final static List<Feature> enabled = new ArrayList<>();

    public static void enable(final Feature feature) {
        if (!isEnabled(feature)) {
            enabled.add(feature);
        }
    }

    public static void enable(final List<Feature> features) {
        for (Feature feature : features) {
            enable(feature);
        }
    }

    public static void disable(final Feature feature) {
        if (isEnabled(feature)) {
            enabled.remove(feature);
        }
    }

    public static void disable(final List<Feature> features) {
        for (Feature feature : features) {
            disable(feature);
        }
    }

    public static boolean isEnabled(final Feature feature) {
        return enabled.contains(feature);
    }

    public static void clear() {
        enabled.clear();
    }
}
