/*
 * Sorts ping times into quality codes and builds the two fixed responses, undefined and lost. Each
 * quality code is also the index of its name in QUALITIES.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;

public class PingResponses {
    public static final int QUALITY_UNDEFINED = 0, QUALITY_PERFECT = 1, QUALITY_GOOD = 2, QUALITY_AVERAGE = 3, QUALITY_NOT_GOOD = 4, QUALITY_BAD = 5, QUALITY_LOST = 6;
    /**
     * The order must match the codes above, so QUALITIES[QUALITY_GOOD] is "GOOD"; a new code needs
     * its name appended here.
     */
    public static final String[] QUALITIES = new String[]{"UNDEFINED", "PERFECT", "GOOD", "AVERAGE", "NOT_GOOD", "BAD", "LOST"};

    private PingResponses() {
    }

    public static PingResponse undefined() {
        return new PingResponse(0, QUALITY_UNDEFINED);
    }

    public static PingResponse lost() {
        return new PingResponse(-1, QUALITY_LOST);
    }

    /**
     * A null response counts as neither lost nor not lost, so isLost and isNotLost both return
     * false for it.
     */
    public static boolean isLost(final PingResponse response) {
        return response != null && response.quality == QUALITY_LOST;
    }

    public static boolean isNotLost(final PingResponse response) {
        return response != null && response.quality != QUALITY_LOST;
    }

    /**
     * Each upper bound is inclusive: 50 ms gives PERFECT, 51 gives GOOD, 750 gives NOT_GOOD, and
     * 751 or more gives BAD. It never yields UNDEFINED or LOST.
     */
    public static int measure(final long pingTimeInMs) {
        if (pingTimeInMs <= 50) {
            return QUALITY_PERFECT;
        } else if (pingTimeInMs <= 250) {
            return QUALITY_GOOD;
        } else if (pingTimeInMs <= 500) {
            return QUALITY_AVERAGE;
        } else if (pingTimeInMs <= 750) {
            return QUALITY_NOT_GOOD;
        } else {
            return QUALITY_BAD;
        }
    }
}
