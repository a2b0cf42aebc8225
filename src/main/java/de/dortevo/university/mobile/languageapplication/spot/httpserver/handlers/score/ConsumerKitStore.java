/*
 * Receives learning-progress statements posted by clients, stores each one, and turns it into
 * score and virtual-money updates for the user named by the bearer token. doServe cleans and joins
 * the request headers, parses the body, and validates the token. It then builds an LrsProgress
 * with the full API URL and current time. Under a class-wide lock it stores the request, runs
 * processRequest, and publishes a ScoreLogCompleteEvent with the resulting log. processRequest
 * reads the slideshow and content-unit IDs from the body and resolves the slideshow type to
 * compute the final result. When the scaled score is non-zero, it advances virtual money, stores
 * the score and logs it, in that order.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitStore
        extends AuthorizationRequired {
    /**
     * Static, so it is shared by every instance. Storing, scoring and event publishing for one
     * request finish before another request's begin, which keeps money and score writes from
     * interleaving.
     */
    private static final Object lock = new Object();

    private final UserValidationObservable userValidationObservable;
    private final LrsObservable lrsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final ScoreObservable scoreObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;

    /**
     * Every dependency is passed in here. The one-argument constructor below fills them from the
     * Fi instance factory.
     */
    public ConsumerKitStore(
            final UserValidationObservable userValidationObservable,
            final LrsObservable lrsObservable,
            final VirtualMoneyObservable virtualMoneyObservable,
            final ScoreObservable scoreObservable,
            final SlideshowTypeObservable slideshowTypeObservable,
            final ServeShared serveShared
    ) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
        this.lrsObservable = lrsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.scoreObservable = scoreObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
    }

    public ConsumerKitStore(
            final ServeShared serveShared
    ) {
        this(
                Fi.get(UserValidationObservable.class),
                Fi.get(LrsObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                serveShared
        );
    }

    protected NanoHTTPD.Response doServe(
            final NanoHTTPD.IHTTPSession session
    ) {
        try {
            // The cleaned headers are joined into one string. That same string is stored with the
            // request and is also where the token is read from below.
            final String headers = LrsProgressTracking.joinHeaders(LrsProgressTracking.cleanupHeaders(session.getHeaders()));

            final Map<String, String> bodyParams = new HashMap<>();
            // NanoHTTPD's parseBody puts a raw non-form POST body under the key "postData". Form
            // or multipart bodies leave that key unset and end up in the 400 branch.
            session.parseBody(bodyParams);

            // Records the target as rootApiEndpoint followed by the request path, for example
            // "/score/x" becomes rootApiEndpoint + "/score/x".
            final String url = Settings.rootApiEndpoint + session.getUri();
            final String method = session.getMethod().name();
            final String postData = bodyParams.get("postData");

            // A missing or empty body gets a 400 before any token work. A non-empty body with an
            // invalid token gets a 401.
            if (postData != null && !postData.isEmpty()) {
                final String token = LrsProgressTracking.getTokenFromHeaders(headers);

                final UserValidationResult result = userValidationObservable
                        .validate(null, token)
                        .blockingGet();

                if (UserValidationResults.isValid(result)) {
                    User user = result.user;

                    // The timestamp is taken when the request is handled, not from anything in the
                    // body.
                    final LrsProgress lrsProgress = new LrsProgress(
                            user.userId,
                            method,
                            headers,
                            url,
                            postData,
                            new Date());

                    // storeRequest runs before processRequest. If storing throws, no scoring
                    // happens and the catch returns 503. If scoring fails inside its chain, the
                    // stored request remains and a zeroed log is published.
                    synchronized (lock) {
                        storeRequest(lrsProgress);
                        final ScoreLog scoreLog = processRequest(user, lrsProgress);
                        serveShared
                                .events
                                .onNext(new ScoreLogCompleteEvent(
                                        session.getRemoteIpAddress(),
                                        user,
                                        scoreLog
                                ));
                    }

                    // Returns 201 with an empty JSON object whenever the lock block completes,
                    // including when scoring produced only the zeroed fallback log.
                    return serve(NanoHTTPD.Response.Status.CREATED, new SafeJSONObject() {{
                    }});
                } else {
                    return serve(
                            NanoHTTPD.Response.Status.UNAUTHORIZED,
                            new SafeJSONObject() {
                                {
                                    put("unauthorized_endpoint", "invalid user");
                                }
                            });
                }
            } else {
                return serve(
                        NanoHTTPD.Response.Status.BAD_REQUEST,
                        new SafeJSONObject() {
                            {
                                put("unsupported_request", "undefined body");
                            }
                        });
            }
        } catch (Exception e) {
            // Catches failures from body parsing, validation, storing, and ID extraction in
            // processRequest, which runs outside the reactive chain's error handling.
            return serve(
                    NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                    new SafeJSONObject() {
                        {
                            put("unexpected_exception", e);
                        }
                    });
        }
    }

    /**
     * Blocks until the store completes. An error from it propagates to doServe's catch.
     */
    private LrsProgress storeRequest(
            final LrsProgress lrsProgress
    ) {
        return lrsObservable.store(lrsProgress).blockingGet();
    }

    /**
     * Errors from the two ID extractions are thrown before the chain starts, so they bypass
     * onErrorResumeWith and reach doServe as a 503.
     */
    private ScoreLog processRequest(
            final User user,
            final LrsProgress lrsProgress
    ) {
        long slideshowId = LrsProgressTracking.getSlideshowIdFromJson(lrsProgress.body);
        final long contentUnitId = LrsProgressTracking.getContentUnitIdFromJson(lrsProgress.body);

        return slideshowTypeObservable
                .fetchAll(user, Arrays.asList(slideshowId))
                .flatMap(new io.reactivex.rxjava3.functions.Function<List<SlideshowType>, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final List<SlideshowType> slideshowTypes) {
                        // The lookup is for one ID. Any result size other than exactly one,
                        // whether zero or several, falls back to the type "UNDEFINED" for scoring.
                        return Maybe.just(slideshowTypes.size() == 1 ?
                                slideshowTypes.get(0).type :
                                "UNDEFINED");
                    }
                })
                .flatMap(new io.reactivex.rxjava3.functions.Function<String, MaybeSource<SlideshowScoreResult>>() {
                    @Override
                    public MaybeSource<SlideshowScoreResult> apply(final String slideshowType) {
                        return Maybe.just(LrsProgressTracking.getFinalResult(lrsProgress.body, slideshowType));
                    }
                })
                .flatMap(new io.reactivex.rxjava3.functions.Function<SlideshowScoreResult, MaybeSource<ScoreLog>>() {
                    @Override
                    public MaybeSource<ScoreLog> apply(final SlideshowScoreResult slideshowScoreResult) {
                        final double percentage = slideshowScoreResult.getScaledScore();
                        final int calculated = slideshowScoreResult.getScore();

                        // Only an exact scaled score of 0 skips all writes. For example, 0.75 with
                        // score 30 advances money by 30, then stores and logs 0.75 and 30. A score
                        // of 0 with a non-zero scale still runs all three steps.
                        if (percentage != 0) {
                            // Money is advanced before the score is stored. If the advance
                            // completes empty, the store and log steps never run and the default
                            // log below is returned.
                            return virtualMoneyObservable
                                    .advanceVirtualMoney(user, contentUnitId, calculated)
                                    .flatMap(new io.reactivex.rxjava3.functions.Function<VirtualMoney, MaybeSource<Score>>() {
                                        @Override
                                        public MaybeSource<Score> apply(final VirtualMoney virtualMoney) {
                                            return scoreObservable.store(user, contentUnitId, percentage, calculated);
                                        }
                                    })
                                    .flatMap(new io.reactivex.rxjava3.functions.Function<Score, MaybeSource<ScoreLog>>() {
                                        @Override
                                        public MaybeSource<ScoreLog> apply(final Score score) {
                                            return scoreObservable.log(user, contentUnitId, percentage, calculated);
                                        }
                                    });
                        } else {
                            return Maybe.empty();
                        }
                    }
                })
                .defaultIfEmpty(new ScoreLog(user.userId, 0L, 0.0, 0, new Date()))
                .toMaybe()
                .onErrorResumeWith(Maybe.just(new ScoreLog(user.userId, 0L, 0.0, 0, new Date())))
                .blockingGet();
    }
}
