/*
 * Turns an answer percentage into a score from 0 to 5, then maps that score to a petrol meter fill
 * level and to a color code. isSet tells whether a Score holds real values.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.Score;

public class Scores {
    public static final int CALCULATED_NOT_SET = -1;
    public static final double VALUE_NOT_SET = -1.0;
    public static final int NO_COLOR = 0;
    public static final int COLOR_RED = 1;
    public static final int COLOR_DARK_ORANGE = 2;
    public static final int COLOR_LIGHT_ORANGE = 3;
    public static final int COLOR_YELLOW = 4;
    public static final int COLOR_LIGHT_GREEN = 5;
    public static final int COLOR_DARK_GREEN = 6;
    /**
     * There are six equal sections of 1/6 each, and scores 0 to 4 point at the middle of their own
     * section.
     */
    public static final double PETROL_METER_SECTION = 1.0 / (5.0 + 1.0);
    public static final double PETROL_METER_HALF_SECTION = PETROL_METER_SECTION / 2.0;

    private Scores() {
    }

    /**
     * Both value and calculated must differ from their not-set markers.
     */
    public static boolean isSet(final Score score) {
        return score != null && score.value != VALUE_NOT_SET && score.calculated != CALCULATED_NOT_SET;
    }

    /**
     * Compares IEEE bit patterns as longs, which sort the same way as the values for non-negative
     * doubles. For example, 0.92 is at least 0.9 but below 0.95, so it gives 3. Only exactly 1.0
     * gives 5. Negative inputs have the sign bit set, so their bits fall below those of 0.0 and
     * they return CALCULATED_NOT_SET.
     */
    public static int getScore(final double percentage) {
        final long bits = Double.doubleToLongBits(percentage);

        if (bits == Double.doubleToLongBits(1.0)) {
            return 5;
        }
        if (bits >= Double.doubleToLongBits(0.95)) {
            return 4;
        }
        if (bits >= Double.doubleToLongBits(0.9)) {
            return 3;
        }
        if (bits >= Double.doubleToLongBits(0.85)) {
            return 2;
        }
        if (bits >= Double.doubleToLongBits(0.8)) {
            return 1;
        }
        if (bits >= Double.doubleToLongBits(0.0)) {
            return 0;
        }
        return CALCULATED_NOT_SET;
    }

    /**
     * Scores 0 to 4 give (score + 0.5) * PETROL_METER_SECTION; for example, 3 gives 3.5 / 6, about
     * 0.5833. A score of 5 fills the meter, and any other score, CALCULATED_NOT_SET included,
     * leaves it empty.
     */
    public static double getPetrolMeterPercentage(final int score) {
        if (score == 5) {
            return 1.0;
        }
        if (score == 4) {
            return 0.75;
        }
        if (score == 3) {
            return 0.58333333333333337;
        }
        if (score == 2) {
            return 0.41666666666666663;
        }
        if (score == 1) {
            return 0.25;
        }
        if (score == 0) {
            return PETROL_METER_HALF_SECTION;
        }
        return 0.0;
    }

    /**
     * Colors run from red for 0 to dark green for 5; anything else, such as CALCULATED_NOT_SET,
     * gets NO_COLOR.
     */
    public static int getScoreColor(final int score) {
        if (score == 5) {
            return COLOR_DARK_GREEN;
        }
        if (score == 4) {
            return COLOR_LIGHT_GREEN;
        }
        if (score == 3) {
            return COLOR_YELLOW;
        }
        if (score == 2) {
            return COLOR_LIGHT_ORANGE;
        }
        if (score == 1) {
            return COLOR_DARK_ORANGE;
        }
        if (score == 0) {
            return COLOR_RED;
        }
        return NO_COLOR;
    }
}
