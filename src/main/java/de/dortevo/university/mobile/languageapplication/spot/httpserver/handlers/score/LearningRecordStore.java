/*
 * Records forwarded learning-record requests for a validated user and turns each result into
 * virtual money, a stored score and a score log. doServe takes the body from the parsed post data
 * or from the request parameters, checks the user id header and the token from the forwarded URL,
 * and builds an LrsProgress. Under a shared lock it stores the entity, scores it, and publishes a
 * ScoreLogCompleteEvent when a log comes back. Each observable call is blocked on, and any
 * exception becomes a 503 carrying the exception.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class LearningRecordStore extends AuthorizationRequired {
    /**
     * Static, so all instances of this handler share one lock and no two requests store and score
     * at the same time.
     */
    private static final Object lock = new Object();

    private final UserValidationObservable userValidationObservable;
    private final LrsObservable lrsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final ScoreObservable scoreObservable;

    public LearningRecordStore(final UserValidationObservable userValidationObservable, final LrsObservable lrsObservable, final VirtualMoneyObservable virtualMoneyObservable, final ScoreObservable scoreObservable, final ServeShared serveShared) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
        this.lrsObservable = lrsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.scoreObservable = scoreObservable;
    }

    /**
     * Gets the four observables from Fi.get and hands them to the main constructor.
     */
    public LearningRecordStore(final ServeShared serveShared) {
        this(Fi.get(UserValidationObservable.class), Fi.get(LrsObservable.class), Fi.get(VirtualMoneyObservable.class), Fi.get(ScoreObservable.class), serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            Map<String, String> files = new HashMap<>();

            // NanoHTTPD puts a non-empty POST body that is neither form-encoded nor multipart
            // under "postData". Form bodies and query strings end up in getParameters instead,
            // which the fallback below reads.
            session.parseBody(files);

            // NanoHTTPD stores header names in lower case, so the names are lower-cased with
            // Locale.ROOT before the lookup.
            String requestUrl = headers.get("Original-Request-Url".toLowerCase(Locale.ROOT));
            String requestMethod = headers.get("Original-Request-Method".toLowerCase(Locale.ROOT));
            String requestBody = files.get("postData");

            if (requestBody == null) {
                Map<String, String> bodyParameters = new HashMap<>();

                // Only the first value of each parameter is kept, and names with no values are
                // skipped. For example, a=1&a=2 yields a=1.
                for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                    if (entry.getValue().size() > 0) {
                        bodyParameters.put(entry.getKey(), entry.getValue().get(0));
                    }
                }

                requestBody = LrsProgressTracking.joinParameters(bodyParameters);
            }

            // An empty body, whether from post data or from joined parameters, is rejected with
            // 400 before the user is validated.
            if (requestBody.isEmpty()) {
                return serve(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    new SafeJSONObject() {{
                        put("unsupported_request", "undefined body");
                    }}
                );
            }

            String userId = headers.get("Original-Request-User-Id".toLowerCase(Locale.ROOT));
            // The user id comes from a header and the token is taken from the forwarded URL. Both
            // must pass validation together.
            String token = LrsProgressTracking.getTokenFromUrl(requestUrl);

            UserValidationResult userValidationResult = userValidationObservable.validate(userId, token).blockingGet();

            if (UserValidationResults.isValid(userValidationResult)) {
                User user = userValidationResult.user;

                // Captures the cleaned and joined headers, the URL, the body and the current time
                // for storage.
                LrsProgress entity = new LrsProgress(
                    user.userId,
                    requestMethod,
                    LrsProgressTracking.joinHeaders(LrsProgressTracking.cleanupHeaders(headers)),
                    requestUrl,
                    requestBody,
                    new Date()
                );

                // requests are stored and scored one at a time
                synchronized (lock) {
                    // Storing comes first, so the raw request is kept even if scoring later
                    // throws. That exception still ends in the 503 branch.
                    storeRequest(entity);

                    ScoreLog scoreLog = processRequest(user, entity);

                    // A null log means the percentage was zero or a step in the scoring chain
                    // completed empty. In that case no event is sent.
                    if (scoreLog != null) {
                        serveShared.events.onNext(
                            new ScoreLogCompleteEvent(
                                session.getRemoteIpAddress(),
                                user,
                                scoreLog
                            )
                        );
                    }
                }

                // Answers 204 whether or not a score was produced.
                return serve(
                    NanoHTTPD.Response.Status.NO_CONTENT,
                    ""
                );
            } else {
                return serve(
                    NanoHTTPD.Response.Status.UNAUTHORIZED,
                    new SafeJSONObject() {{
                        put("unauthorized_endpoint", "invalid user");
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

    private LrsProgress storeRequest(final LrsProgress entity) {
        return lrsObservable.store(entity).blockingGet();
    }

    /**
     * Reads the result percentage from the body and maps it to an integer score with
     * Scores.getScore. A percentage of exactly zero returns null and writes nothing.
     */
    private ScoreLog processRequest(final User user, final LrsProgress entity) {
        double percentage = LrsProgressTracking.getFinalResultPercentage(entity.body);

        int score = Scores.getScore(percentage);

        if (percentage != 0) {
            long contentUnitId = LrsProgressTracking.getContentUnitId(entity.url, entity.body);

            // Each step starts only after the previous one emits, and the emitted values are not
            // used. The same contentUnitId, percentage and score feed all three steps. If any
            // Maybe completes empty, blockingGet returns null.
            return virtualMoneyObservable.advanceVirtualMoney(
                user,
                contentUnitId,
                score
            ).flatMap(
                new Function<VirtualMoney, MaybeSource<de.dortevo.university.mobile.languageapplication.data.entity.Score>>() {
                    @Override
                    public MaybeSource<de.dortevo.university.mobile.languageapplication.data.entity.Score> apply(final VirtualMoney value) {
                        return scoreObservable.store(user, contentUnitId, percentage, score);
                    }
                }
            ).flatMap(
                new Function<de.dortevo.university.mobile.languageapplication.data.entity.Score, MaybeSource<ScoreLog>>() {
                    @Override
                    public MaybeSource<ScoreLog> apply(final de.dortevo.university.mobile.languageapplication.data.entity.Score value) {
                        return scoreObservable.log(user, contentUnitId, percentage, score);
                    }
                }
            ).blockingGet();
        } else {
            return null;
        }
    }
}
