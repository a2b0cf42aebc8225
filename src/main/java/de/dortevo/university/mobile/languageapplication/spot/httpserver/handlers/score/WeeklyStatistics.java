/*
 * Serves GET requests for the caller's score summary in one language for a week selected by an
 * offset. It returns the monthly score and a map of daily scores keyed "0" (Monday) through "6"
 * (Sunday). doServe reads languageCode and weekOffset first, validates the bearer token, then
 * calls generateResult. generateResult fetches a WeeklyScore, copies its monthly value, and remaps
 * the dated weekly entries to day indexes, filling missing days with 0. Any exception, including
 * an absent or non-numeric weekOffset, ends in a 503.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class WeeklyStatistics extends AuthorizationRequired {
    private final UserValidationObservable userValidationObservable;
    private final ScoreObservable scoreObservable;

    public WeeklyStatistics(final UserValidationObservable userValidationObservable, final ScoreObservable scoreObservable, final ServeShared serveShared) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
        this.scoreObservable = scoreObservable;
    }

    public WeeklyStatistics(final ServeShared serveShared) {
        this(Fi.get(UserValidationObservable.class), Fi.get(ScoreObservable.class), serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            String languageCode = parameters.get.get("languageCode");
            // Parsed before the method check. A missing weekOffset makes parseInt throw
            // NumberFormatException, which gives 503 even for non-GET requests, not the 400 they
            // would otherwise get.
            int weekOffset = Integer.parseInt(parameters.get.get("weekOffset"));
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            // A missing Authorization header makes get return null, and replace then throws into
            // the 503 branch. Every "Bearer " substring is stripped.
            String token = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                UserValidationResult userValidationResult = userValidationObservable.validate(null, token).blockingGet();

                if (UserValidationResults.isValid(userValidationResult)) {
                    return serve(generateResult(userValidationResult.user, languageCode, weekOffset));
                } else {
                    return serve(
                        NanoHTTPD.Response.Status.UNAUTHORIZED,
                        new SafeJSONObject() {{
                            put("unauthorized_endpoint", "invalid user");
                        }}
                    );
                }
            } else {
                return serve(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    new SafeJSONObject() {{
                        put("unsupported_request", "undefined request");
                    }}
                );
            }


        } catch (final Exception e) {
            return serve(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                new SafeJSONObject() {{
                    put("unexpected_exception", e);
                }}
            );
        }
    }

    private JSONObject generateResult(final User user, final String languageCode, final int weekOffset) throws JSONException {
        final WeeklyScore weeklyScore = scoreObservable.localWeeklyScore(user, languageCode, weekOffset).blockingGet();

        JSONObject result = new JSONObject();

        result.put("monthlyScore", weeklyScore.monthly);

        // Calendar.getInstance uses the default time zone, so the weekday of a date near midnight
        // depends on the server's zone.
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        JSONObject weeklyScoreJson = new JSONObject();
        Map<Integer, Integer> weeklyScoreNormalized = new HashMap<>();

        for (Map.Entry<Date, Integer> entity : weeklyScore.weekly.entrySet()) {
            calendar.setTime(entity.getKey());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Monday becomes 0, Sunday becomes 6
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 6;
            } else {
                // Calendar numbers Monday through Saturday as 2 through 7, so subtracting 2 gives
                // 0 through 5. For example, Wednesday (4) becomes 2.
                dayOfWeek = dayOfWeek - 2;
            }

            // Two dates on the same weekday map to the same index, so the later entry overwrites
            // the earlier one.
            weeklyScoreNormalized.put(dayOfWeek, entity.getValue());
        }

        // Fills days with no entry with 0, so the JSON always has exactly the seven keys "0"
        // through "6".
        for (int i = 0; i < 7; i++) {
            if (!weeklyScoreNormalized.containsKey(i)) {
                weeklyScoreNormalized.put(i, 0);
            }
        }

        // Writes the days with string keys in index order.
        for (int i = 0; i < 7; i++) {
            weeklyScoreJson.put(String.valueOf(i), weeklyScoreNormalized.get(i));
        }

        result.put("weeklyScore", weeklyScoreJson);

        return result;
    }
}
