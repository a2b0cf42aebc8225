/*
 * Bridge object whose @JavascriptInterface methods are called by JavaScript in a WebView to report
 * learning-record (LRS) requests. send and preSend are gated by opposite spot-client connection
 * states. When not connected, send stores the request as LrsProgress for the active user. When
 * connected, preSend rewrites the request as a POST to the localized URL and stores it only if the
 * upload is unsuccessful. persist reads a result percentage from the body; when it is nonzero, it
 * emits a SlideshowScoreResult and queues a chain that advances virtual money, stores the score
 * and logs it for the active user. cleanup disposes both the inherited subscriptions and the
 * queue.
 */
package de.dortevo.university.mobile.languageapplication.ui.storyline;

import android.webkit.JavascriptInterface;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.tools.Subscribable;
import de.dortevo.university.mobile.languageapplication.tools.SubscriptionQueue;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class JavaScriptInterface extends Subscribable {

    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;
    private final LrsObservable lrsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final SpotClient spotClient;

    /**
     * Emitted from persist on whatever thread the WebView uses for bridge calls; subscribers that
     * touch views must switch threads themselves.
     */
    public final PublishSubject<SlideshowScoreResult> scoreResult;
    /**
     * Holds the persist chains, separately from the inherited subscription() list; cleanup
     * disposes both.
     */
    private final SubscriptionQueue<ScoreLog> subscriptionQueue;

    public JavaScriptInterface(final UserObservable userObservable,
                               final ScoreObservable scoreObservable,
                               final LrsObservable lrsObservable,
                               final VirtualMoneyObservable virtualMoneyObservable,
                               final SpotClient spotClient) {
        super();

        this.userObservable = userObservable;
        this.scoreObservable = scoreObservable;
        this.lrsObservable = lrsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.spotClient = spotClient;

        scoreResult = PublishSubject.create();
        subscriptionQueue = new SubscriptionQueue<>();
    }

    /**
     * Resolves every dependency through Fi.
     */
    public JavaScriptInterface() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(LrsObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(SpotClient.class)
        );
    }

    @JavascriptInterface
    public void send(final String method,
                     final String headers,
                     final String url,
                     final String body) {
        // The connection is read at call time, so of send and preSend for the same request, only
        // one acts. If there is no active user, fetchActive is empty and nothing is stored.
        if (LrsProgressTracking.isLrsUrl(url) && !spotClient.isConnected()) {
            subscription(
                    userObservable.fetchActive()
                            .flatMap(new Function<User, MaybeSource<LrsProgress>>() {
                                @Override
                                public MaybeSource<LrsProgress> apply(final User user) throws Throwable {

                                    return lrsObservable.store(
                                            new LrsProgress(
                                                    user.userId,
                                                    method,
                                                    headers,
                                                    url,
                                                    body,
                                                    new Date()
                                            )
                                    );
                                }
                            }).subscribe(new Consumer<LrsProgress>() {
                                // Results are ignored. The error consumer keeps failures from
                                // becoming unhandled errors routed to RxJavaPlugins.
                                @Override
                                public void accept(final LrsProgress lrsProgress) throws Throwable {

                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) throws Throwable {

                                }
                            })
            );
        }
    }

    @JavascriptInterface
    public void persist(final String method,
                        final String headers,
                        final String url,
                        final String body) {
        // Unlike send and preSend, this runs whether or not the spot client is connected.
        if (LrsProgressTracking.isLrsUrl(url)) {
            // The integer score passed to virtual money, score storage and the emitted result is
            // derived from this percentage.
            final double percentage = LrsProgressTracking.getFinalResultPercentage(body);
            final int calculated = Scores.getScore(percentage);

            // An exact zero percentage emits no result and stores nothing.
            if (percentage != 0) {
                // Carries the user from the first step to the later ones, since each flatMap
                // receives only the previous step's result.
                final AtomicReference<User> atomicReference = new AtomicReference<>();
                final long contentUnitId = LrsProgressTracking.getContentUnitId(url, body);

                // Emitted before the queued chain runs, so the result reaches subscribers even if
                // storing later fails. The last two fields are always 0.
                scoreResult.onNext(new SlideshowScoreResult(calculated, percentage, 0, 0));

                // Order is advance virtual money, then store the score, then write the log. An
                // empty or failed step skips every later one.
                subscriptionQueue.add(
                        userObservable.fetchActive()
                                .flatMap(new Function<User, MaybeSource<VirtualMoney>>() {
                                    @Override
                                    public MaybeSource<VirtualMoney> apply(final User user) throws Throwable {

                                        atomicReference.set(user);

                                        return virtualMoneyObservable.advanceVirtualMoney(
                                                user,
                                                contentUnitId,
                                                calculated
                                        );
                                    }
                                })
                                .flatMap(new Function<VirtualMoney, MaybeSource<Score>>() {
                                    @Override
                                    public MaybeSource<Score> apply(final VirtualMoney virtualMoney) throws Throwable {

                                        return scoreObservable.store(
                                                atomicReference.get(),
                                                contentUnitId,
                                                percentage,
                                                calculated
                                        );
                                    }
                                })
                                .flatMap(new Function<Score, MaybeSource<ScoreLog>>() {
                                    @Override
                                    public MaybeSource<ScoreLog> apply(final Score score) throws Throwable {

                                        return scoreObservable.log(
                                                atomicReference.get(),
                                                contentUnitId,
                                                percentage,
                                                calculated
                                        );
                                    }
                                })
                );
            }
        }
    }

    /**
     * Connected counterpart of send: uploads the request at once as a POST to the URL rewritten by
     * the spot client, whatever the original method was. An upload that fails is stored for the
     * later upload of stored progress.
     */
    @JavascriptInterface
    public void preSend(final String method,
                        final String headers,
                        final String url,
                        final String body) {
        if (LrsProgressTracking.isLrsUrl(url) && spotClient.isConnected()) {
            subscription(
                    userObservable.fetchActive()
                            .flatMap(new Function<User, MaybeSource<LrsProgress>>() {
                                @Override
                                public MaybeSource<LrsProgress> apply(final User user) throws Throwable {

                                    // The original URL, method and user id are moved into extra
                                    // headers, because the request itself is sent as POST to the
                                    // URL returned by localizeUrl.
                                    final LrsProgress lrsProgress = new LrsProgress(
                                                    user.userId,
                                                    "POST",
                                                    LrsProgressTracking.appendHeaders(
                                                            headers,
                                                            new HashMap<String, String>() {{
                                                                put("Original-Request-Url", url);
                                                                put("Original-Request-Method", method);
                                                                put("Original-Request-User-Id", user.userId);
                                                            }}
                                                    ),
                                                    spotClient.localizeUrl(url),
                                                    body,
                                                    new Date()
                                            );

                                    return lrsObservable.upload(lrsProgress)
                                            .flatMap(new Function<LrsUploadResult, MaybeSource<LrsProgress>>() {
                                                @Override
                                                public MaybeSource<LrsProgress> apply(final LrsUploadResult lrsUploadResult) throws Throwable {

                                                    // An unsuccessful result stores the progress for
                                                    // later upload. An upload that errors skips this
                                                    // step, so nothing is stored and the error is
                                                    // dropped below.
                                                    return lrsUploadResult.success ? Maybe.just(lrsProgress) : lrsObservable.store(lrsProgress);
                                                }
                                            });
                                }
                            }).subscribe(new Consumer<LrsProgress>() {
                                @Override
                                public void accept(final LrsProgress lrsProgress) throws Throwable {

                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) throws Throwable {

                                }
                            })
            );
        }
    }

    /**
     * Disposes the inherited subscriptions first, then the queued persist chains.
     */
    public void cleanup() {

        dispose();

        subscriptionQueue.dispose();
    }
}
