/*
 * Reads score data from several REST endpoints and turns each JSON reply into score entities. Each
 * public method wraps a private counterpart that builds a GET request, sends it through the
 * inherited getResponse and getResponseString, parses the body with org.json and maps fields by
 * name. On any exception the wrapper logs it under a method-specific tag and rethrows it. Most
 * requests carry the user's access token as a bearer header, but the two monthly offline calls
 * send none. History and weekly results are shaped by ScoreLogParser and WeeklyScoreParser, and
 * the client here uses 30-second timeouts.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.ScoreLogParser;
import de.dortevo.university.mobile.languageapplication.api.map.WeeklyScoreParser;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreRao extends BaseRao {
    public List<Score> fetch(final String apiEndpointScore, final User user) throws Exception {
        try {
            return doFetch(apiEndpointScore, user);
        } catch (Exception e) {
            logException(e, "ScoreRao::fetch");

            throw e;
        }
    }

    /**
     * Expects a JSON object whose keys are numeric ids and whose values are score objects. For
     * example, {"42": {"score": 3.5, "fifth": 2}, "meta": "x"} yields one Score(user.userId, 42,
     * 3.5, 2) and skips "meta".
     */
    private List<Score> doFetch(final String apiEndpointScore, final User user) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointScore)
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(response);

        List<Score> scores = new ArrayList<>();

        Iterator<String> keys = jsonObject.keys();
        // List order follows the key iteration of the parsed JSONObject, and an empty object gives
        // an empty list.
        while (keys.hasNext()) {
            String key = keys.next();
            // optJSONObject returns null for values that are not objects, so such entries are
            // dropped without failing the fetch. A non-numeric key that holds an object still
            // makes Long.parseLong throw NumberFormatException, which the wrapper logs and
            // rethrows.
            JSONObject scoreJson = jsonObject.optJSONObject(key);
            if (scoreJson != null) {
                scores.add(
                    new Score(
                        user.userId,
                        Long.parseLong(key),
                        scoreJson.getDouble("score"),
                        scoreJson.getInt("fifth")
                    )
                );
            }
        }

        return scores;
    }

    /**
     * fetchUserId is not sent with the request; it only reaches ScoreLogParser. Which history
     * comes back depends on the URL and the superUser token alone.
     */
    public List<ScoreLog> fetchHistory(final String apiEndpointHistory, final String fetchUserId, final User superUser) throws Exception {
        try {
            return doFetchHistory(apiEndpointHistory, fetchUserId, superUser);
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchHistory");

            throw e;
        }
    }

    private List<ScoreLog> doFetchHistory(final String apiEndpointHistory, final String fetchUserId, final User superUser) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointHistory)
            .addHeader("Authorization", "Bearer " + superUser.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(response);

        // getJSONArray throws if the reply has no "scores" array, but an empty array simply gives
        // an empty list.
        JSONArray rawScores = jsonObject.getJSONArray("scores");

        // One parser instance is reused for every entry, and the result keeps the array's order,
        // with one ScoreLog per element.
        ScoreLogParser parser = new ScoreLogParser(fetchUserId);

        List<ScoreLog> scores = new ArrayList<>();

        for (int i = 0; i < rawScores.length(); i++) {
            ScoreLog scoreLog = parser.parse(
                rawScores.getJSONObject(i)
            );

            scores.add(
                scoreLog
            );
        }

        return scores;
    }

    public WeeklyScore fetchWeeklyScore(final String apiEndpointWeeklyScore, final User user, final int weekOffset) throws Exception {
        try {
            return doFetchWeeklyScore(apiEndpointWeeklyScore, user, weekOffset);
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchWeeklyScore");

            throw e;
        }
    }

    /**
     * weekOffset is not part of the request. It is only handed to WeeklyScoreParser, which builds
     * the result from the whole reply object.
     */
    private WeeklyScore doFetchWeeklyScore(
        final String apiEndpointWeeklyScore, final User user, final int weekOffset
    ) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointWeeklyScore)
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(response);

        WeeklyScoreParser parser = new WeeklyScoreParser(weekOffset);

        return parser.parse(jsonObject);
    }

    public MonthlyScore fetchMonthlyScore(final String apiEndpointMonthlyScore, final User user) throws Exception {
        try {
            return doFetchMonthlyScore(apiEndpointMonthlyScore, user);
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchMonthlyScore");

            throw e;
        }
    }

    /**
     * Unlike most calls here, this reply is a top-level JSON array. Each element must carry
     * userId, fifths and position, or getString/getInt throws and the whole fetch fails.
     */
    private MonthlyScore doFetchMonthlyScore(
        final String apiEndpointMonthlyScore, final User user
    ) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointMonthlyScore)
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONArray monthlyScoreArray = new JSONArray(response);

        List<MonthlyScore.Record> records = new ArrayList<>();

        for (int i = 0; i < monthlyScoreArray.length(); i++) {
            JSONObject item = monthlyScoreArray.getJSONObject(i);
            records.add(
                new MonthlyScore.Record(
                    item.getString("userId"),
                    item.getInt("fifths"),
                    item.getInt("position")
                )
            );
        }

        return new MonthlyScore(records);
    }

    public MonthlyCalculatedScore fetchMonthlyCalculatedScore(final String apiEndpointMonthlyCalculatedScore, final User user) throws Exception {
        try {
            return doFetchMonthlyCalculatedScore(apiEndpointMonthlyCalculatedScore, user);
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchMonthlyCalculatedScore");

            throw e;
        }
    }

    /**
     * The reply is an object holding a "race" array, and each entry's name, score and position
     * become one record in array order. getInt converts through Number.intValue, so a score of 7.9
     * would become 7.
     */
    private MonthlyCalculatedScore doFetchMonthlyCalculatedScore(
        final String apiEndpointMonthlyCalculatedScore, final User user
    ) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointMonthlyCalculatedScore)
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONObject monthlyCalculatedScoreObject = new JSONObject(response);

        JSONArray raceArray = monthlyCalculatedScoreObject.getJSONArray("race");

        List<MonthlyCalculatedScore.Record> records = new ArrayList<>();

        for (int i = 0; i < raceArray.length(); i++) {
            JSONObject item = raceArray.getJSONObject(i);
            records.add(
                new MonthlyCalculatedScore.Record(
                    item.getString("name"),
                    item.getInt("score"),
                    item.getInt("position")
                )
            );
        }

        return new MonthlyCalculatedScore(records);
    }

    public List<MonthlyOfflineScore> fetchMonthlyOfflineScore(
        final String apiEndpointMonthlyOfflineScore, final String language, final int year, final int month
    ) throws Exception {
        try {
            return doFetchMonthlyOfflineScore(
                apiEndpointMonthlyOfflineScore, language, year, month
            );
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchMonthlyOfflineScore");

            throw e;
        }
    }

    /**
     * No Authorization header is sent. language, year and month are not sent either: they are
     * copied into every MonthlyOfflineScore, and only userId and sumFifths come from each array
     * element.
     */
    private List<MonthlyOfflineScore> doFetchMonthlyOfflineScore(
        final String apiEndpointMonthlyOfflineScore, final String language, final int year, final int month
    ) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointMonthlyOfflineScore)
            .build();
        String response = getResponseString(getResponse(request));

        JSONArray dataArray = new JSONArray(response);

        List<MonthlyOfflineScore> monthlyOfflineScores = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);

            monthlyOfflineScores.add(
                new MonthlyOfflineScore(
                    item.getString("userId"),
                    language,
                    year,
                    month,
                    item.getInt("sumFifths")
                )
            );
        }

        return monthlyOfflineScores;
    }

    public List<MonthlyOfflineScore> fetchMonthlyOfflinePersonalScore(
        final String apiEndpointMonthlyOfflinePersonalScore, final String language, final int year, final int month
    ) throws Exception {
        try {
            return doFetchMonthlyOfflinePersonalScore(
                apiEndpointMonthlyOfflinePersonalScore, language, year, month
            );
        } catch (Exception e) {
            logException(e, "ScoreRao::fetchMonthlyOfflinePersonalScore");

            throw e;
        }
    }

    /**
     * Parses the same array-of-{userId, sumFifths} shape as doFetchMonthlyOfflineScore; only the
     * endpoint passed in and the log tag differ.
     */
    private List<MonthlyOfflineScore> doFetchMonthlyOfflinePersonalScore(
        final String apiEndpointMonthlyOfflinePersonalScore, final String language, final int year, final int month
    ) throws Exception {
        Request request = new Request.Builder()
            .url(apiEndpointMonthlyOfflinePersonalScore)
            .build();
        String response = getResponseString(getResponse(request));

        JSONArray dataArray = new JSONArray(response);

        List<MonthlyOfflineScore> monthlyOfflineScores = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);

            monthlyOfflineScores.add(
                new MonthlyOfflineScore(
                    item.getString("userId"),
                    language,
                    year,
                    month,
                    item.getInt("sumFifths")
                )
            );
        }

        return monthlyOfflineScores;
    }

    /**
     * Builds a client whose connect, write and read timeouts are each 30000 ms, that is, 30
     * seconds.
     */
    @Override
    protected OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
        .build();
    }
}
