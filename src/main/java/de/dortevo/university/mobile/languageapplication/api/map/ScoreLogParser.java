/*
 * Turns a reported score entry into a ScoreLog for the user given at construction. It carries a
 * leniently parsed "reportedAt" UTC timestamp, the exact score and a whole-number score.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import android.annotation.SuppressLint;

import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreLogParser implements Parseable<ScoreLog> {
    private final String userId;

    public ScoreLogParser(final String userId) {
        this.userId = userId;
    }

    @Override
    public ScoreLog parse(final JSONObject item) throws JSONException {
        Date timestamp = null;
        try {
            @SuppressLint("SimpleDateFormat")
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp = format.parse(item.getString("reportedAt"));
        } catch (ParseException | JSONException ignored) {
        }

        // "score" is required and throws when missing.
        final double exactScore = item.getDouble("score");
        // When "fifth" is absent or not an int, optInt returns Scores.CALCULATED_NOT_SET and the
        // whole-number score is derived from exactScore by Scores.getScore. A server value equal
        // to that marker is replaced the same way.
        final int score = item.optInt("fifth", Scores.CALCULATED_NOT_SET);

        return new ScoreLog(
                this.userId,
                item.getLong("contentUnitId"),
                exactScore,
                score == Scores.CALCULATED_NOT_SET ? Scores.getScore(exactScore) : score,
                timestamp
        );
    }
}
