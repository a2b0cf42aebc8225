/*
 * Connects a WebView page to the app. The page calls the methods marked @JavascriptInterface. The
 * other methods configure the object and manage its lifecycle. Results leave through the public
 * PublishSubjects and through the static game-state publisher. A page load starts with
 * loadInitiated, which arms a LOAD_TIMEOUT-second timer. Either handleLoadEnd or that timer
 * settles the outcome, under the object's lock, through the loadingManuallyComplete and
 * loadingTimeoutFailed flags. A score request is scored locally, applied to virtual money and
 * score storage, then uploaded when connected or stored for a later upload. All Rx chains except
 * the timer go into compositeDisposable, and cleanup disposes them together with the timer.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.JavascriptInterface;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.consumer.uitest.GameEvent;
import de.dortevo.university.mobile.languageapplication.ui.util.DatesKt;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

/**
 * Holds the state of one page session: the content unit and slideshow type used for scoring, the
 * load-timeout flags, the WebView details for failure reports and the collected console lines.
 */
public class JavaScriptInterface {

    /**
     * Seconds that loadInitiated waits for handleLoadEnd. For example, with 35, a page whose
     * handleLoadEnd arrives at 36 seconds has already been reported as failed, and that late call
     * emits nothing.
     */
    public static final int LOAD_TIMEOUT = 35;
    /**
     * Static so that the static handleDolphinGameStateChange can reach it. It is therefore shared
     * by every instance, and game events are dropped while it is null.
     */
    private static PublishSubject<GameEvent> gameStateChangePublisher;

    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;
    private final LrsObservable lrsObservable;
    private final AssetsObservable assetsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final CrashlyticsManager crashlyticsManager;
    private final NetworkManager networkManager;
    private final SpotClient spotClient;

    /**
     * Passed to advanceVirtualMoney and to score storage and logging. It stays 0 until
     * setContentUnitId is called, so it must be set before a score request arrives.
     */
    private long contentUnitId;
    /**
     * Given to LrsProgressTracking.getFinalResult together with each request body; it is null
     * until setSlideshowType is called.
     */
    private String slideshowType;

    /**
     * Weak, so this object does not keep the context alive. When the context is gone, get()
     * returns null, the lookup in setWebViewUserAgent throws, and its catch ignores that.
     */
    private final WeakReference<Context> contex;
    /**
     * The pending timeout subscription, or null when none is armed. loadInitiated replaces it;
     * handleLoadEnd, disposeLoadingTimer and cleanup dispose it.
     */
    private Disposable loadingTimer;
    /**
     * With loadingManuallyComplete, makes the load outcome one-shot: whichever of handleLoadEnd
     * and the timer sets its flag first keeps the other from emitting on loadSuccessful.
     */
    private boolean loadingTimeoutFailed;
    private boolean loadingManuallyComplete;

    /**
     * Emits the numeric slideshow id that the page reported as failing to load.
     */
    public final PublishSubject<Long> slideshowLoadError;
    /**
     * Emits true when the page reports the end of loading, and false when the timeout wins first.
     */
    public final PublishSubject<Boolean> loadSuccessful;
    /**
     * Emits each non-null computed result before any storage, including results with a scaled
     * score of zero.
     */
    public final PublishSubject<SlideshowScoreResult> scoreResult;
    /**
     * Emits the absolute path of the share.jpeg copy made from each saved screenshot.
     */
    public final PublishSubject<String> screenshot;
    /**
     * Emits true on every score request, even when no result could be computed.
     */
    public final PublishSubject<Boolean> slideshowCompleted;

    /**
     * Collects the score and screenshot chains so that cleanup can stop them. The load timer is
     * held apart in loadingTimer.
     */
    private final CompositeDisposable compositeDisposable;

    /**
     * This value and the three WebView fields below feed only the timeout failure report.
     */
    private String localConsumerKitWrapperUrl;
    private String webViewUserAgent;
    private String webViewVersionName;
    private int webViewVersionCode;
    /**
     * Grows for the whole life of the object. loadInitiated does not clear it, so a report after a
     * second load also carries the lines from the first load.
     */
    private final List<String> consoleMessages;

    /**
     * Resolves each dependency through Fi and passes the ApplicationContext as the Context
     * argument.
     */
    public JavaScriptInterface() {
        this(
                Fi.<UserObservable>get(UserObservable.class),
                Fi.<ScoreObservable>get(ScoreObservable.class),
                Fi.<LrsObservable>get(LrsObservable.class),
                Fi.<AssetsObservable>get(AssetsObservable.class),
                Fi.<VirtualMoneyObservable>get(VirtualMoneyObservable.class),
                Fi.<CrashlyticsManager>get(CrashlyticsManager.class),
                Fi.<NetworkManager>get(NetworkManager.class),
                Fi.<SpotClient>get(SpotClient.class),
                Fi.<ApplicationContext>get(ApplicationContext.class)
        );
    }

    /**
     * Creates fresh subjects for each instance. A PublishSubject does not replay, so subscribers
     * must attach before the events they need are emitted.
     */
    public JavaScriptInterface(
            final UserObservable userObservable,
            final ScoreObservable scoreObservable,
            final LrsObservable lrsObservable,
            final AssetsObservable assetsObservable,
            final VirtualMoneyObservable virtualMoneyObservable,
            final CrashlyticsManager crashlyticsManager,
            final NetworkManager networkManager,
            final SpotClient spotClient,
            final Context contex
    ) {
        this.userObservable = userObservable;
        this.scoreObservable = scoreObservable;
        this.lrsObservable = lrsObservable;
        this.assetsObservable = assetsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.crashlyticsManager = crashlyticsManager;
        this.networkManager = networkManager;
        this.spotClient = spotClient;

        this.contex = new WeakReference<>(contex);

        slideshowLoadError = PublishSubject.create();
        loadSuccessful = PublishSubject.create();
        scoreResult = PublishSubject.create();
        screenshot = PublishSubject.create();
        slideshowCompleted = PublishSubject.create();

        compositeDisposable = new CompositeDisposable();
        consoleMessages = new ArrayList<>();
    }

    public void setSlideshowType(final String slideshowType) {
        this.slideshowType = slideshowType;
    }

    public void setContentUnitId(final long contentUnitId) {
        this.contentUnitId = contentUnitId;
    }

    /**
     * Called by the page when a slideshow ends. The request is scored, then uploaded; only a request
     * that was not uploaded is stored, for the later upload of stored progress. The JSON of the
     * computed result goes back to the page without waiting for that chain, and "{}" is returned
     * if serialization fails.
     */
    @JavascriptInterface
    public String handleScoreRequest(final String body) {
        // When getFinalResult yields null, processSlideshowScoreResult emits false without storing
        // anything, and the upload still runs.
        final SlideshowScoreResult slideshowScoreResult = LrsProgressTracking.getFinalResult(body, slideshowType);

        // Emitted before any scoring, so listeners learn of completion even if the result is null
        // or the chain below fails.
        slideshowCompleted.onNext(true);

        // Each step starts only after the previous one emits. An empty completion skips the later
        // steps; a scoring or upload error counts as false, and a storing error is logged. When
        // there is nothing to score, processSlideshowScoreResult still emits false, so the upload
        // below still runs.
        subscription(
                processSlideshowScoreResult(slideshowScoreResult)
                        .onErrorReturnItem(false)
                        .flatMap(new Function<Boolean, MaybeSource<? extends Boolean>>() {
                            @Override
                            public MaybeSource<? extends Boolean> apply(final Boolean aBoolean) {
                                // An upload error becomes false, so the next step stores the body
                                // instead of dropping it.
                                return sendInstantly(body).onErrorReturnItem(false);
                            }
                        })
                        .flatMap(new Function<Boolean, MaybeSource<? extends Boolean>>() {
                            @Override
                            public MaybeSource<? extends Boolean> apply(final Boolean sent) {
                                // true means the upload succeeded and nothing is kept. false
                                // covers being offline, a failed upload and an upload error, and
                                // each of these sends the body to local storage.
                                return sent ? Maybe.just(true) : persistRequest(body);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                //do nothing
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // Only a failure of persistRequest reaches this, because both
                                // earlier steps turn their errors into false.
                                Timber.e(throwable, "JavaScriptInterface - handleScoreRequest - request not stored");
                            }
                        })
        );

        try {
            // Jackson writes a null result as the text null, not as {}. A new ObjectMapper is
            // built on every call.
            return (new ObjectMapper()).writeValueAsString(slideshowScoreResult);
        } catch (final JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Must be called at the start of each page load. It cancels any earlier timer and resets both
     * flags, so the new load can be settled again.
     */
    public void loadInitiated() {
        disposeLoadingTimer();
        loadingManuallyComplete = false;
        loadingTimeoutFailed = false;

        // Without a scheduler argument, delay runs the consumer on RxJava's computation scheduler,
        // so the failure report is made off the calling thread.
        loadingTimer = Maybe
                .just(true)
                .delay(LOAD_TIMEOUT, TimeUnit.SECONDS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean aboolean) {
                        // The timer wins only if handleLoadEnd has not already run. Once it wins,
                        // loadingTimeoutFailed makes any later handleLoadEnd a no-op.
                        if (claimLoadTimeout()) {
                            loadSuccessful.onNext(false);

                            // On this path the console lines are attached as a custom key and also
                            // inside the exception. The error path below only logs the exception.
                            crashlyticsManager
                                    .setCustomKey("ConsumerKitWrapperRuntimeException", consoleMessages.toString());
                            crashlyticsManager.logException(
                                    new ConsumerKitWrapperRuntimeException(consoleMessages),
                                    "Consumer kit wrapper failed to load timeout",
                                    "wrapper = " + localConsumerKitWrapperUrl,
                                    "webview user agen = " + webViewUserAgent,
                                    "webview version name = " + webViewVersionName,
                                    "webview version code = " + webViewVersionCode
                            );
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable t) {
                        // Uses the same claim, so a failing timer still reports the load as failed
                        // at most once.
                        if (claimLoadTimeout()) {
                            loadSuccessful.onNext(false);

                            crashlyticsManager.logException(
                                    new ConsumerKitWrapperRuntimeException(consoleMessages),
                                    "Consumer kit wrapper failed to load timeout",
                                    "wrapper = " + localConsumerKitWrapperUrl,
                                    "webview user agen = " + webViewUserAgent,
                                    "webview version name = " + webViewVersionName,
                                    "webview version code = " + webViewVersionCode
                            );
                        }
                    }
                });
    }

    public void addConsoleMessage(final String consoleMessage) {
        // The exception built at timeout holds this same list, so lines added after it is built
        // also appear in it.
        consoleMessages.add(consoleMessage);
    }

    public void setLocalConsumerKitWrapperUrl(final String localConsumerKitWrapperUrl) {
        this.localConsumerKitWrapperUrl = localConsumerKitWrapperUrl;
    }

    public void setWebViewUserAgent(final String webViewUserAgent) {
        // Besides storing the agent, reads the version name and code of the package named below.
        // Any failure leaves the earlier values in place, which are null and 0 if no lookup ever
        // succeeded.
        this.webViewUserAgent = webViewUserAgent;

        try {
            final PackageInfo pInfo = contex.get()
                    .getPackageManager()
                    .getPackageInfo("com.google.android.webview", 0);

            this.webViewVersionName = pInfo.versionName;
            this.webViewVersionCode = pInfo.versionCode;
        } catch (final Exception ignored) { }
    }

    @JavascriptInterface
    public synchronized void handleLoadEnd() {
        if (!loadingTimeoutFailed) {
            loadingManuallyComplete = true;

            loadSuccessful.onNext(true);

            if (loadingTimer != null) {
                loadingTimer.dispose();

                loadingTimer = null;
            }
        }
    }

    @JavascriptInterface
    public void handleLoadError(final String slideshowId) {
        // The id must be decimal text. Otherwise Long.parseLong throws NumberFormatException back
        // to the caller, and nothing is emitted or logged.
        final long finalSlideshowId = Long.parseLong(slideshowId);

        slideshowLoadError.onNext(finalSlideshowId);

        Timber.e("ConsumerKitWrapperActivity - JavaScriptInterface - handleLoadError - slideshowId: %s",
                slideshowId
        );
    }

    @JavascriptInterface
    public void handleAssetLoadError(final String object) {
        // Only logs; no subject emits anything for an asset error.
        Timber.e("ConsumerKitWrapperActivity - JavaScriptInterface - handleAssetLoadError object: %s",
                object
        );
    }

    @JavascriptInterface
    public void handleScreenCapture(final String base64Image) {
        try {
            // Removes only this exact JPEG data URL prefix before decoding.
            final byte[] imageBytes = Base64.decodeBase64(base64Image.replace(
                    "data:image/jpeg;base64,", ""
            ));

            subscription(
                    assetsObservable
                            .persistAsset(
                                    imageBytes,
                                    "/screenshots/",
                                    DatesKt.dateToString(new Date(), true, ".") + ".jpeg")
                            .flatMap(new Function<String, MaybeSource<? extends String>>() {
                                @SuppressWarnings("all")
                                @Override
                                public MaybeSource<? extends String> apply(
                                        final String localScreenshotPath
                                ) throws Exception {
                                    // Example: the saved path a/screenshots/x.jpeg gives the
                                    // original name x.jpeg and the target a/share.jpeg.
                                    final String[] local = localScreenshotPath.split("/");
                                    final String original = local[local.length - 1];
                                    final File target = new File(
                                            localScreenshotPath
                                                    .replace("/screenshots/", "/")
                                                    .replace(local[local.length - 1], "share.jpeg")
                                    );

                                    // Both streams are closed and set to null on the normal path,
                                    // so the finally block closes only a stream still open after
                                    // an exception.
                                    InputStream in = null;
                                    OutputStream out = null;
                                    try {
                                        in = new FileInputStream(
                                                new File(localScreenshotPath)
                                        );
                                        out = new FileOutputStream(target);

                                        // Copies in 1024-byte chunks until read returns -1 at the
                                        // end of the file.
                                        byte[] buffer = new byte[1024];
                                        int read;
                                        while ((read = in.read(buffer)) > 0) {
                                            out.write(buffer, 0, read);
                                        }

                                        in.close();
                                        in = null;

                                        out.close();
                                        out = null;
                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                        if (out != null) {
                                            out.close();
                                        }
                                    }

                                    // Every capture is written to the same share.jpeg path, so
                                    // only the latest screenshot is kept there.
                                    return Maybe.just(target.getAbsolutePath());
                                }
                            })
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(final String sharePath) {
                                    screenshot.onNext(sharePath);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    //do nothing
                                }
                            })
            );
        } catch (final Exception ignored) { }
    }

    /**
     * Replaces the publisher for all instances; passing null stops game events from being
     * forwarded.
     */
    public static void setGameStateChangePublisher(final PublishSubject<GameEvent> gameStateChangePublisher) {
        JavaScriptInterface.gameStateChangePublisher = gameStateChangePublisher;
    }

    @JavascriptInterface
    public static void handleDolphinGameStateChange(final String data) {
        try {
            final JSONObject dataJson = new JSONObject(data);
            final JSONObject stateObject = dataJson.getJSONObject("state");
            final String type = stateObject.getString("type");
            final String text = stateObject.optString("text").trim();
            final long yPos = stateObject.getLong("yPos");

            Timber.e(" insidex handleDolphinGameStateChange  " + data);
            // Read once into a local so that a concurrent setGameStateChangePublisher(null) cannot
            // clear it between the check and the call.
            final PublishSubject<GameEvent> publisher = gameStateChangePublisher;
            if (publisher != null) {
                publisher.onNext(new GameEvent(type, text, yPos));
            }
        } catch (final Exception e) {
            Timber.e("handleDolphinGameStateChange  " + e.getMessage());
        }
    }

    //private methods
    private synchronized boolean claimLoadTimeout() {
        // Under the same lock as handleLoadEnd, so at most one of the two settles the outcome of a
        // load.
        if (loadingManuallyComplete) {
            return false;
        }
        loadingTimeoutFailed = true;
        return true;
    }

    /**
     * Called before a new timer is armed and from cleanup; it does nothing when no timer is set.
     */
    private synchronized void disposeLoadingTimer() {
        if (loadingTimer != null) {
            loadingTimer.dispose();
            loadingTimer = null;
        }
    }

    /**
     * The stored record carries only the bearer header, without the Original-Request headers that
     * sendInstantly adds. Its URL is the plain store endpoint and is never localized.
     */
    private Maybe<Boolean> persistRequest(final String body) {
        // Stores the request, with the user's bearer header and the store endpoint, for the later
        // upload. Emits true once the store emits.
        return userObservable
                .fetchActive()
                .flatMap(new Function<User, MaybeSource<? extends LrsProgress>>() {
                    @Override
                    public MaybeSource<? extends LrsProgress> apply(final User user) {
                        return lrsObservable.store(new LrsProgress(
                                user.userId,
                                "POST",
                                "{\"Authorization\":\"Bearer " + user.accessToken + "\"}",
                                ApiEndpoints
                                        .getApiEndpoints()
                                        .consumerKitStoreService,
                                body,
                                new Date()
                        ));
                    }
                })
                .flatMap(new Function<LrsProgress, MaybeSource<? extends Boolean>>() {
                    @Override
                    public MaybeSource<? extends Boolean> apply(final LrsProgress lrsProgress) {
                        // The stored record is not used; only the fact that the store emitted
                        // matters.
                        return Maybe.just(true);
                    }
                });
    }

    /**
     * Emits true only after the money, score and log steps all emit. A null result, or a scaled
     * score of exactly 0, emits false and stores nothing, though a zero-score result is still
     * published on scoreResult.
     */
    private Maybe<Boolean> processSlideshowScoreResult(final SlideshowScoreResult slideshowScoreResult) {
        if (slideshowScoreResult != null) {
            final double percentage = slideshowScoreResult.getScaledScore();
            final int calculated = slideshowScoreResult.getScore();

            scoreResult.onNext(slideshowScoreResult);

            // Example: a scaled score of 0.0 skips storage, while 0.5 with a score of 5 passes 5
            // to advanceVirtualMoney, then stores and logs 0.5 and 5.
            if (percentage != 0) {
                // Carries the user from the first step to the later ones, whose only input is the
                // previous step's output.
                final AtomicReference<User> atomicReference = new AtomicReference<>();

                return userObservable
                        .fetchActive()
                        .flatMap(new Function<User, MaybeSource<? extends VirtualMoney>>() {
                            @Override
                            public MaybeSource<? extends VirtualMoney> apply(final User user) {
                                atomicReference.set(user);

                                return virtualMoneyObservable
                                        .advanceVirtualMoney(user, contentUnitId, calculated);
                            }
                        })
                        .flatMap(new Function<VirtualMoney, MaybeSource<? extends Score>>() {
                            @Override
                            public MaybeSource<? extends Score> apply(final VirtualMoney virtualMoney) {
                                // Runs only after advanceVirtualMoney emits; the VirtualMoney
                                // value itself is ignored.
                                return scoreObservable
                                        .store(
                                                atomicReference.get(),
                                                contentUnitId,
                                                percentage,
                                                calculated
                                        );
                            }
                        })
                        .flatMap(new Function<Score, MaybeSource<? extends ScoreLog>>() {
                            @Override
                            public MaybeSource<? extends ScoreLog> apply(final Score score) {
                                return scoreObservable.log(
                                        atomicReference.get(),
                                        contentUnitId,
                                        percentage,
                                        calculated
                                );
                            }
                        })
                        .flatMap(new Function<ScoreLog, MaybeSource<? extends Boolean>>() {
                            @Override
                            public MaybeSource<? extends Boolean> apply(final ScoreLog scoreLog) {
                                // The ScoreLog is discarded; true only signals that all three
                                // writes emitted.
                                return Maybe.just(true);
                            }
                        });
            }
        }

        return Maybe.just(false);
    }

    /**
     * Uploads only when the network or the spot client is connected, and emits whether the upload
     * succeeded; otherwise it emits false. The headers record the original URL, method and user
     * id. A connected spot client takes precedence, and the store endpoint is localized through it
     * even if the network is also up.
     */
    private Maybe<Boolean> sendInstantly(final String body) {
        // spotClient.isConnected is checked again inside the chain when the URL is built. If the
        // spot client disconnects in between, the upload goes to the plain endpoint.
        if (networkManager.isConnected() ||
                spotClient.isConnected()) {
            return userObservable
                    .fetchActive()
                    .flatMap(new Function<User, MaybeSource<? extends LrsUploadResult>>() {
                        @Override
                        public MaybeSource<? extends LrsUploadResult> apply(final User user) {
                            return lrsObservable.upload(new LrsProgress(
                                    user.userId,
                                    "POST",
                                    LrsProgressTracking.appendHeaders(
                                            "{\"Authorization\":\"Bearer " + user.accessToken + "\"}",
                                            new HashMap<String, String>() {{
                                                put(
                                                        "Original-Request-Url",
                                                        ApiEndpoints
                                                                .getApiEndpoints()
                                                                .consumerKitStoreService
                                                );
                                                put(
                                                        "Original-Request-Method",
                                                        "POST"
                                                );
                                                put(
                                                        "Original-Request-User-Id",
                                                        user.userId
                                                );
                                            }}
                                    ),
                                    (spotClient.isConnected()
                                            ? spotClient.localizeUrl(
                                            ApiEndpoints
                                                    .getApiEndpoints()
                                                    .consumerKitStoreService
                                    )
                                            : ApiEndpoints
                                            .getApiEndpoints()
                                            .consumerKitStoreService),
                                    body,
                                    new Date()
                            ));
                        }
                    })
                    .flatMap(new Function<LrsUploadResult, MaybeSource<? extends Boolean>>() {
                        @Override
                        public MaybeSource<? extends Boolean> apply(final LrsUploadResult lrsUploadResult) {
                            // An upload that emits with success false still yields false, so
                            // handleScoreRequest then stores the body.
                            return Maybe.just(lrsUploadResult.success);
                        }
                    });
        } else {
            return Maybe.just(false);
        }
    }

    //management
    public void cleanup() {
        // clear disposes the chains but leaves the container usable for later subscriptions. The
        // timer is not in the container, so it is disposed separately.
        compositeDisposable.clear();
        disposeLoadingTimer();
    }

    protected void subscription(final Disposable subscription) {
        // Every chain this object starts, except the load timer, is added here.
        compositeDisposable.add(subscription);
    }

}
