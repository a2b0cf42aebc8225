/*
 * Builds a WeeklyScore from monthlyScore and seven daily scores keyed "0" to "6", each tied to a
 * day of a week chosen by weekOffset.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyScoreParser implements Parseable<WeeklyScore> {
    private final int weekOffset;

    public WeeklyScoreParser(final int weekOffset) {
        this.weekOffset = weekOffset;
    }

    @Override
    public WeeklyScore parse(final JSONObject jsonObject) throws JSONException {
        int monthlyScore = jsonObject.getInt("monthlyScore");
        Map<Date, Integer> weeklyScores = new LinkedHashMap<>();

        // Moves to midnight of the Monday of the current week in the default time zone, then
        // shifts by whole weeks, so a weekOffset of -1 gives the Monday seven days earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH,  weekOffset * 7);

        // Key "0" maps to that Monday and "6" to Sunday, and LinkedHashMap keeps that order.
        for (int i = 0; i < 7; i++) {
            weeklyScores.put(calendar.getTime(), jsonObject.getJSONObject("weeklyScore").getInt(String.valueOf(i)));
            calendar.add(Calendar.DAY_OF_MONTH,  1);
        }

        return new WeeklyScore(monthlyScore, weeklyScores);
    }
}
