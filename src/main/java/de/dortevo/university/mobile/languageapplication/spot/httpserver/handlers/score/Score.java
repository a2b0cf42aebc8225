/*
 * Serves GET requests that ask for the caller's scores on a comma-separated list of content unit
 * ids. The response is a JSON object keyed by each requested id. doServe checks the bearer token
 * and that the contentUnitIds parameter is present. generateResult then parses the ids, fetches
 * the content units one at a time, fetches the user's scores in one call, and joins both by id.
 * generateJson serializes each entry as score and "fifth", or as null. A bad id gives 400, other
 * non-GET requests also get 400, and other failures give 503.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class Score extends AuthorizationRequired {
    private final ContentUnitObservable contentUnitObservable;
    private final UserValidationObservable userValidationObservable;
    private final LrsObservable lrsObservable;
    private final ScoreObservable scoreObservable;

    public Score(final ContentUnitObservable contentUnitObservable, final UserValidationObservable userValidationObservable, final LrsObservable lrsObservable, final ScoreObservable scoreObservable, final ServeShared serveShared) {
        super(serveShared);
        
        this.contentUnitObservable = contentUnitObservable;
        this.userValidationObservable = userValidationObservable;
        this.lrsObservable = lrsObservable;
        this.scoreObservable = scoreObservable;
    }

    public Score(final ServeShared serveShared) {
        this(Fi.get(ContentUnitObservable.class), Fi.get(UserValidationObservable.class), Fi.get(LrsObservable.class), Fi.get(ScoreObservable.class), serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            // Every "Bearer " substring is removed, so "Bearer abc" becomes "abc". If the
            // Authorization header is missing, get returns null and the call throws, which leads
            // to the 503 branch.
            String token = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                // Only the token is passed. The user id argument is null here, unlike in
                // LearningRecordStore.
                UserValidationResult userValidationResult = userValidationObservable.validate(null, token).blockingGet();

                if (UserValidationResults.isValid(userValidationResult)) {
                    // This check runs after validation, so an invalid token gets 401 even when the
                    // parameter is missing.
                    if (parameters.get.get("contentUnitIds") == null) {
                        return serve(
                            NanoHTTPD.Response.Status.BAD_REQUEST,
                            new SafeJSONObject() {{
                                put("invalid_parameter", "missing contentUnitIds");
                            }}
                        );
                    }

                    return serve(generateResult(userValidationResult.user));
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


        } catch (final NumberFormatException e) {
            return serve(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                new SafeJSONObject() {{
                    put("invalid_parameter", "invalid contentUnitIds");
                }}
            );
        } catch (final Exception e) {
            return serve(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                new SafeJSONObject() {{
                    put("unexpected_exception", e);
                }}
            );
        }
    }

    /**
     * Parsing is strict. "1,2," gives [1, 2] because split drops trailing empty parts, but ",1",
     * "1, 2" and an empty value all throw NumberFormatException. Duplicate ids are kept.
     */
    private List<Long> fetchContentUnitIds() {
        List<String> contentUnitIdsAsStrings = Arrays.asList(parameters.get.get("contentUnitIds").split(","));
        List<Long> contentUnitIds = new ArrayList<>();

        for (String item : contentUnitIdsAsStrings) {
            contentUnitIds.add(Long.valueOf(item));
        }

        return contentUnitIds;
    }

    /**
     * Maybe.concat subscribes to the fetches in order, one after another. An id with no content
     * unit completes empty and is simply absent from the map, which generateResult treats as null.
     * toList always emits, so the list is never null, only possibly empty.
     */
    private Map<Long, ContentUnit> fetchContentUnits(final List<Long> ids) {
        List<Maybe<ContentUnit>> singles = new ArrayList<>();

        for (Long id : ids) {
            singles.add(contentUnitObservable.fetch(id, null));
        }

        List<ContentUnit> contentUnits = Maybe.concat(singles).toList().toMaybe().blockingGet();
        Map<Long, ContentUnit> contentUnitsById = new HashMap<>();

        for (ContentUnit contentUnit : contentUnits) {
            contentUnitsById.put(contentUnit.id, contentUnit);
        }

        return contentUnitsById;
    }

    /**
     * If two scores share a contentUnitId, the one that comes later in the list replaces the
     * earlier one.
     */
    private Map<Long, de.dortevo.university.mobile.languageapplication.data.entity.Score> fetchScores(final User user, final List<Long> contentUnitIds) {
        List<de.dortevo.university.mobile.languageapplication.data.entity.Score> scores = scoreObservable.fetch(user, contentUnitIds).blockingGet();
        Map<Long, de.dortevo.university.mobile.languageapplication.data.entity.Score> scoresByContentUnitId = new HashMap<>();

        for (de.dortevo.university.mobile.languageapplication.data.entity.Score score : scores) {
            scoresByContentUnitId.put(score.contentUnitId, score);
        }

        return scoresByContentUnitId;
    }

    /**
     * A null pair is written as JSONObject.NULL, so the id still appears with a null value. If put
     * throws (org.json rejects NaN or infinite doubles), that id is left out of the response.
     */
    private JSONObject generateJson(final Map<Long, DoubleIntPair> result) {
        JSONObject resultAsJson = new JSONObject();

        for (Map.Entry<Long, DoubleIntPair> item : result.entrySet()) {
            final Long aKey = item.getKey();
            final DoubleIntPair aPair = item.getValue();

            try {
                resultAsJson.put(
                    String.valueOf(aKey),
                    ((aPair == null) ?
                        JSONObject.NULL :
                        new JSONObject() {{
                            put("score", aPair.doubleValue);
                            put("fifth", aPair.intValue);
                        }}
                    )
                );
            } catch (JSONException ignored) {

            }
        }

        return resultAsJson;
    }

    /**
     * An id maps to null when its content unit or its score is missing, and otherwise to the
     * score's value and calculated fields. For example, ids "3,7" where 7 has no content unit give
     * {"3":{"score":...,"fifth":...},"7":null}. Because result is a HashMap, duplicate ids
     * collapse to one key and key order is not request order.
     */
    private JSONObject generateResult(final User user) {
        List<Long> contentUnitIds = fetchContentUnitIds();
        Map<Long, ContentUnit> contentUnitsById = fetchContentUnits(contentUnitIds);
        Map<Long, de.dortevo.university.mobile.languageapplication.data.entity.Score> scoresByContentUnitId = fetchScores(user, contentUnitIds);
        Map<Long, DoubleIntPair> result = new HashMap<>();

        for (Long contentUnitId : contentUnitIds) {
            ContentUnit contentUnit = contentUnitsById.get(contentUnitId);

            if (contentUnit == null) {
                result.put(contentUnitId, null);
                continue;
            }

            de.dortevo.university.mobile.languageapplication.data.entity.Score score = scoresByContentUnitId.get(contentUnit.id);

            if (score != null) {
                result.put(contentUnitId, new DoubleIntPair(score.value, score.calculated));
            } else {
                result.put(contentUnitId, null);
            }
        }

        return generateJson(result);
    }
}
