/*
 * Receives calls from the JavaScript in the consumer kit page and turns result requests into
 * stored data. Every method first checks that the URL is a consumer kit result URL and ignores
 * anything else. send stores the raw request as LRS progress for the active user. persist also
 * advances virtual money and stores and logs the score when the scaled score is non-zero, then
 * always calls send. preSend hands the final result as JSON to the ResultProvider. All
 * subscriptions go into one CompositeDisposable that cleanup clears.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrapper;

import android.webkit.JavascriptInterface;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;

import io.reactivex.MaybeSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class JavaScriptInterface {

    private final ResultProvider resultProvider;
    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;
    private final LrsObservable lrsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;

    /**
     * Collects every subscription started here, so cleanup can dispose them together.
     */
    private final CompositeDisposable compositeDisposable;

    /**
     * Null until setSlideshowType is called. It is read at each persist or preSend call and passed
     * unchanged to result parsing and to the money step, so it has to be set before results
     * arrive.
     */
    private String slideshowType;

    /**
     * Fills the remaining dependencies through Fi.get, one call per type.
     */
    public JavaScriptInterface(
            final ResultProvider resultProvider) {
        this(
                resultProvider,
                Fi.get(UserObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(LrsObservable.class),
                Fi.get(VirtualMoneyObservable.class)
        );
    }

    public JavaScriptInterface(
            final ResultProvider resultProvider,
            final UserObservable userObservable,
            final ScoreObservable scoreObservable,
            final LrsObservable lrsObservable,
            final VirtualMoneyObservable virtualMoneyObservable) {

        this.resultProvider = resultProvider;
        this.userObservable = userObservable;
        this.scoreObservable = scoreObservable;
        this.lrsObservable = lrsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;

        compositeDisposable = new CompositeDisposable();
    }

    public void setSlideshowType(final String slideshowType) {
        this.slideshowType = slideshowType;
    }

    /**
     * Both the stored result and any error are dropped, so a failed store leaves no trace and the
     * page gets no answer. With no active user the Maybe completes empty and nothing is stored.
     * The timestamp is taken when the user arrives, not when send was called.
     */
    @JavascriptInterface
    public void send(
            final String method,
            final String headers,
            final String url,
            final String data) {
        if (LrsProgressTracking.isConsumerKitResultUrl(url)) {
            subscription(
                    userObservable
                            .fetchActive()
                            .flatMap(new Function<User, MaybeSource<LrsProgress>>() {
                                @Override
                                public MaybeSource<LrsProgress> apply(final User user) throws Exception {
                                    return lrsObservable.store(
                                            new LrsProgress(
                                                    user.userId,
                                                    method,
                                                    headers,
                                                    url,
                                                    data,
                                                    new Date()));
                                }
                            })
                            .subscribe(new Consumer<LrsProgress>() {
                                @Override
                                public void accept(final LrsProgress lrsProgress) {
                                    // do nothing
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) throws Exception {
                                    // do nothing
                                }
                            }));
        }
    }

    /**
     * Parses the final result from the request body using the current slideshowType. Money and
     * score are written only when the result is non-null and its scaled score is non-zero.
     */
    @JavascriptInterface
    public void persist(
            final String method,
            final String headers,
            final String url,
            final String data) {
        if (LrsProgressTracking.isConsumerKitResultUrl(url)) {
            final SlideshowScoreResult finalResult =
                    LrsProgressTracking.getFinalResult(
                            data, slideshowType);

            if (finalResult != null) {
                final double percentage = finalResult.getScaledScore();

                // A scaled score of exactly 0.0 skips the money and score steps. For example, a
                // result scaled to 0.75 runs all three steps with 0.75, while one of 0.0 only
                // reaches send below.
                if (percentage != 0.0) {
                    // Later steps receive only the previous step's result, so the user from the
                    // first step is kept here for the score store and log.
                    final AtomicReference<User> atomicReference = new AtomicReference<>();
                    // The unit id comes from the request body, not from the URL.
                    final long contentUnitId = LrsProgressTracking.getContentUnitIdFromConsumerKitResultRequest(data);

                    subscription(
                            userObservable
                                    .fetchActive()
                                    .flatMap(new Function<User, MaybeSource<VirtualMoney>>() {
                                        @Override
                                        public MaybeSource<VirtualMoney> apply(final User user) throws Exception {
                                            atomicReference.set(user);

                                            return virtualMoneyObservable.advanceVirtualMoney(
                                                    user,
                                                    contentUnitId,
                                                    percentage,
                                                    slideshowType);
                                        }
                                    })
                                    .flatMap(new Function<VirtualMoney, MaybeSource<Score>>() {
                                        // Each step starts only after the previous one emits. If
                                        // the money step fails or completes empty, the score is
                                        // neither stored nor logged.
                                        @Override
                                        public MaybeSource<Score> apply(final VirtualMoney virtualMoney) throws Exception {
                                            return scoreObservable.store(
                                                    atomicReference.get(),
                                                    contentUnitId,
                                                    percentage);
                                        }
                                    })
                                    .flatMap(new Function<Score, MaybeSource<ScoreLog>>() {
                                        @Override
                                        public MaybeSource<ScoreLog> apply(final Score score) throws Exception {
                                            return scoreObservable.log(
                                                    atomicReference.get(),
                                                    contentUnitId,
                                                    percentage);
                                        }
                                    })
                                    .subscribe(new Consumer<ScoreLog>() {
                                        @Override
                                        public void accept(final ScoreLog scoreLog) {
                                            // do nothing
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) throws Exception {
                                            // do nothing
                                        }
                                    }));
                }
            }
        }

        // Runs on every call, result URL or not, so the raw request is recorded even when no score
        // is stored. send repeats the URL check itself.
        send(method, headers, url, data);
    }

    /**
     * Parses the result again without storing anything and passes its JSON to resultProvider.
     * Jackson writes a null result as the text null. A serialization failure is dropped, and the
     * provider is not called.
     */
    @JavascriptInterface
    public void preSend(
            final String method,
            final String headers,
            final String url,
            final String data) {
        if (LrsProgressTracking.isConsumerKitResultUrl(url)) {
            try {
                resultProvider.onResultSubmit(
                        new ObjectMapper().writeValueAsString(
                                LrsProgressTracking.getFinalResult(
                                        data, slideshowType)));
            } catch (final JsonProcessingException e) {
                // do nothing
            }
        }
    }

    /**
     * clear disposes the current subscriptions but leaves the container usable, so later calls can
     * still add new ones.
     */
    public void cleanup() {
        compositeDisposable.clear();
    }

    /**
     * Every subscription in this class goes through here.
     */
    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }
}
