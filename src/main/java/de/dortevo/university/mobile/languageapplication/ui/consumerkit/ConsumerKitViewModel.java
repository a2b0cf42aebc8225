/*
 * Drives one content-unit screen through loading, on-disk asset preparation, parsing and result
 * submission, and reports each step to the view through public PublishSubjects. initialize walks a
 * Maybe chain that loads the active user, their active subject, API endpoints, keyboard, audio
 * feedback and the content unit, keeping each in a field for later steps. finalizeLoad then
 * resolves the slideshow type and hands off to analyzeContentUnit and handleOfflineContentPresent,
 * which download the zip if needed, unzip it, read data.json and parse it into InputData.
 * setResponse later records virtual money, score and an LRS progress record, and falls back to a
 * store call when the upload fails or the chain errors. The fields user, subject, apiEndpoints,
 * contentUnit and contentUnitId are filled by initialize and read by later methods, so initialize
 * must succeed first.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.consumerkit.InputData;
import de.dortevo.university.consumerkit.parser.ParseParameters;
import de.dortevo.university.consumerkit.parser.Parser;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.Collections;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.keyboards.KeyboardsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperActivity;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitViewModel extends BaseViewModel {
    /**
     * Screen state as a plain string; the values sent are "loading", "error", "redirect",
     * "cleanRedirect", "complete", "ready" and "navigate".
     */
    public final PublishSubject<String> state;
    /**
     * Activity class to open next; each emission here is followed by a state value ("redirect",
     * "cleanRedirect" or "navigate") on the state subject.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Extra navigation arguments, emitted only by dictionary() and always before the matching next
     * and state values.
     */
    public final PublishSubject<Map<String, Serializable>> navigateParameters;
    /**
     * Content unit passed along when parsing fails and the screen redirects to
     * ConsumerKitWrapperActivity.
     */
    public final PublishSubject<ContentUnit> contentUnitToWrap;
    public final PublishSubject<InputData> inputData;
    /**
     * Slideshow type string, sent only when exactly one SlideshowType matches the unit's
     * slideshowId.
     */
    public final PublishSubject<String> slideshowType;
    public final PublishSubject<List<AudioFeedbackNormalized>> audioFeedbackNormalizedList;
    public final PublishSubject<Keyboard> keyboard;

    /**
     * Held weakly so the view model does not keep the Context from being collected.
     */
    private final WeakReference<Context> context;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final AssetsObservable assetsObservable;
    private final AudioFeedbackComposerObservable audioFeedbackComposerObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ScoreObservable scoreObservable;
    private final LrsObservable lrsObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final KeyboardsObservable keyboardsObservable;

    private final AnalyticsEventManager analyticsEventManager;
    private final CrashlyticsManager crashlyticsManager;

    /**
     * Set during the initialize chain and read later by newLrsProgress, finalizeLoad,
     * loadingComplete and the error handler of setResponse.
     */
    private User user;
    private Subject subject;
    /**
     * Unit handed in by initialize(ContentUnit); never cleared, so retry() reuses it instead of
     * fetching by id.
     */
    private ContentUnit passedContentUnit;
    /**
     * The unit actually in use, either passedContentUnit or the fetched one; analyzeContentUnit
     * and the logging methods read its zippedContentUrl.
     */
    private ContentUnit contentUnit;
    private ApiEndpoints apiEndpoints;
    /**
     * Kept so retry() can rerun initialize and so scores, virtual money and visits are recorded
     * against this id.
     */
    private long contentUnitId;
    /**
     * Holds the path emitted by unzipAsset, not the download URL; it is the base for data.json and
     * the assets folder, and cleanup() deletes it.
     */
    private String currentZippedContentUrl;
    private String currentSlideshowType;

    /**
     * Takes every collaborator explicitly; the no-argument constructor fills them from Fi.
     */
    public ConsumerKitViewModel(
            final UserObservable userObservable,
            final SubjectObservable subjectObservable,
            final ContentUnitObservable contentUnitObservable,
            final SlideshowTypeObservable slideshowTypeObservable,
            final AssetsObservable assetsObservable,
            final AudioFeedbackComposerObservable audioFeedbackComposerObservable,
            final ApiEndpointsObservable apiEndpointsObservable,
            final ScoreObservable scoreObservable,
            final LrsObservable lrsObservable,
            final VirtualMoneyObservable virtualMoneyObservable,
            final KeyboardsObservable keyboardsObservable,
            final AnalyticsEventManager analyticsEventManager,
            final CrashlyticsManager crashlyticsManager,
            final Context context
    ) {
        // Only the weak reference is stored; the passed Context is not held strongly.
        this.context = new WeakReference<>(context);

        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.assetsObservable = assetsObservable;
        this.audioFeedbackComposerObservable = audioFeedbackComposerObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.scoreObservable = scoreObservable;
        this.lrsObservable = lrsObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.keyboardsObservable = keyboardsObservable;

        this.analyticsEventManager = analyticsEventManager;
        this.crashlyticsManager = crashlyticsManager;

        // The subjects are created here, so observers can subscribe right after construction but
        // only see values emitted after they subscribe.
        state = PublishSubject.create();
        next = PublishSubject.create();
        navigateParameters = PublishSubject.create();
        contentUnitToWrap = PublishSubject.create();
        inputData = PublishSubject.create();
        slideshowType = PublishSubject.create();
        audioFeedbackNormalizedList = PublishSubject.create();

        keyboard = PublishSubject.create();
    }

    /**
     * Resolves each dependency by class through Fi and uses the application context, so the view
     * model does not depend on a particular activity.
     */
    public ConsumerKitViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(AudioFeedbackComposerObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(LrsObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(KeyboardsObservable.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Remembers the given unit so the chain skips the content unit fetch, then runs the id-based
     * load with the unit's id.
     */
    public void initialize(final ContentUnit contentUnit) {
        passedContentUnit = contentUnit;
        initialize(contentUnit.id);
    }

    /**
     * Loads everything the screen needs in a fixed order, since each flatMap step stores a field
     * that a later step reads, for example subject.language for the keyboard lookup.
     */
    public void initialize(final long contentUnitId) {
        // Emitted before any work so the view shows progress; it is emitted again on every retry.
        state.onNext("loading");

        this.contentUnitId = contentUnitId;

        // If any Maybe in the chain completes empty, neither consumer runs and no further state
        // value is sent.
        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(User user) {
                                // Stored for finalizeLoad, newLrsProgress and loadingComplete,
                                // which run after this chain.
                                ConsumerKitViewModel.this.user = user;
                                return subjectObservable.fetchActiveFor(user);
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<ApiEndpoints>>() {
                            @Override
                            public MaybeSource<ApiEndpoints> apply(Subject subject) {
                                // The next step reads subject.language through this field, so it
                                // must be assigned here before the keyboard lookup.
                                ConsumerKitViewModel.this.subject = subject;
                                return apiEndpointsObservable.fetch();
                            }
                        })
                        .flatMap(new Function<ApiEndpoints, MaybeSource<Keyboard>>() {
                            @Override
                            public MaybeSource<Keyboard> apply(ApiEndpoints apiEndpoints) {
                                // Kept for newLrsProgress, which builds the upload target from
                                // consumerKitStoreService.
                                ConsumerKitViewModel.this.apiEndpoints = apiEndpoints;
                                return keyboardsObservable.fetchByLanguage(subject.language);
                            }
                        })
                        .flatMap(new Function<Keyboard, MaybeSource<List<AudioFeedbackNormalized>>>() {
                            @Override
                            public MaybeSource<List<AudioFeedbackNormalized>> apply(Keyboard keyboard) {
                                // Pushed to the view as soon as it is known; the audio feedback is
                                // then fetched for the keyboard's language rather than the
                                // subject's.
                                ConsumerKitViewModel.this.keyboard.onNext(keyboard);
                                return audioFeedbackComposerObservable.fetch(keyboard.language);
                            }
                        })
                        .flatMap(new Function<List<AudioFeedbackNormalized>, MaybeSource<ContentUnit>>() {
                            @Override
                            public MaybeSource<ContentUnit> apply(List<AudioFeedbackNormalized> audioFeedbackNormalizedList) {
                                // Emitted before the content unit is known, so the view may get
                                // keyboard and feedback even when the load later fails.
                                ConsumerKitViewModel.this.audioFeedbackNormalizedList.onNext(audioFeedbackNormalizedList);

                                // A unit passed to initialize(ContentUnit) wins; otherwise it is
                                // fetched by id with null as the second argument.
                                if (passedContentUnit != null) {
                                    return Maybe.just(passedContentUnit);
                                } else {
                                    return contentUnitObservable.fetch(contentUnitId, null);
                                }
                            }
                        })
                        .flatMap(new Function<ContentUnit, MaybeSource<ContentUnit>>() {
                            @Override
                            public MaybeSource<ContentUnit> apply(ContentUnit contentUnit) {
                                // Stored before success so finalizeLoad and the asset steps can
                                // read contentUnit as a field.
                                ConsumerKitViewModel.this.contentUnit = contentUnit;
                                return Maybe.just(contentUnit);
                            }
                        })
                        .subscribe(
                                new Consumer<ContentUnit>() {
                                    @Override
                                    public void accept(ContentUnit contentUnit) throws Throwable {
                                        // Loading continues in finalizeLoad; the view only gets
                                        // "ready" once the content has been parsed.
                                        finalizeLoad();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        // The map carries a message and an action label; both
                                        // resources say downloading failed and offer a retry,
                                        // which the view is expected to wire to retry().
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                        }});

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Opens the dictionary with hideClose set; the parameters are sent before next and state so
     * they are already published when the redirect state arrives.
     */
    public void dictionary() {
        navigateParameters.onNext(new HashMap<String, Serializable>() {{
            put("hideClose", true);
        }});
        next.onNext(DictionaryActivity.class);
        state.onNext("redirect");
    }

    /**
     * Goes to the main screen with "cleanRedirect", a separate state value from the dictionary's
     * "redirect".
     */
    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    /**
     * Reruns the full load for the stored id; passedContentUnit stays set, so a unit given earlier
     * is reused.
     */
    public void retry() {
        initialize(contentUnitId);
    }

    /**
     * Deletes the unzipped content folder if one exists; the delete runs asynchronously and its
     * result is ignored.
     */
    public void cleanup() {
        if (currentZippedContentUrl != null) {
            subscription(
                    assetsObservable
                            .deleteRaw(new File(currentZippedContentUrl))
                            .subscribe()
            );

            // Cleared right away so a second call does not queue another delete.
            currentZippedContentUrl = null;
        }
    }

    /**
     * Records a finished exercise: response is the payload stored in the LRS record, percentage
     * goes to the score, and calculated goes to both the virtual money and the score calls.
     */
    public void setResponse(final String response, final double percentage, final int calculated) {
        state.onNext("loading");

        // The steps run in separate lambdas, so intermediate values are kept in these holders for
        // later steps and for the error handler.
        final AtomicReference<User> userAtomicReference = new AtomicReference<>();
        final AtomicReference<LrsProgress> lrsProgressAtomicReference = new AtomicReference<>();
        final AtomicReference<VirtualMoney> virtualMoneyAtomicReference = new AtomicReference<>();

        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<VirtualMoney>>() {
                            @Override
                            public MaybeSource<VirtualMoney> apply(User user) {
                                // Saved so the score, log and progress steps can use the user
                                // loaded here rather than the field set during initialize.
                                userAtomicReference.set(user);

                                // Awards money for this content unit based on calculated; the
                                // returned VirtualMoney is kept but not read afterwards.
                                return virtualMoneyObservable.advanceVirtualMoney(user, contentUnitId, calculated);
                            }
                        })
                        .flatMap(new Function<VirtualMoney, MaybeSource<LrsProgress>>() {
                            @Override
                            public MaybeSource<LrsProgress> apply(VirtualMoney virtualMoney) {
                                virtualMoneyAtomicReference.set(virtualMoney);

                                // The progress record is built before the score calls and saved
                                // below, so it exists for both the upload and the fallback store.
                                return Maybe.just(newLrsProgress(userAtomicReference.get().accessToken, response));
                            }
                        })
                        .flatMap(new Function<LrsProgress, MaybeSource<Score>>() {
                            @Override
                            public MaybeSource<Score> apply(LrsProgress lrsProgress) {
                                lrsProgressAtomicReference.set(lrsProgress);

                                // Stores the score for this user and unit; the resulting Score is
                                // not read, and the next step only needs it to succeed.
                                return scoreObservable.store(
                                        userAtomicReference.get(),
                                        contentUnitId,
                                        percentage,
                                        calculated
                                );
                            }
                        })
                        .flatMap(new Function<Score, MaybeSource<ScoreLog>>() {
                            @Override
                            public MaybeSource<ScoreLog> apply(Score score) {
                                // Writes a score log entry with the same values as the stored
                                // score.
                                return scoreObservable.log(
                                        userAtomicReference.get(),
                                        contentUnitId,
                                        percentage,
                                        calculated
                                );
                            }
                        })
                        .flatMap(new Function<ScoreLog, MaybeSource<LrsUploadResult>>() {
                            @Override
                            public MaybeSource<LrsUploadResult> apply(ScoreLog scoreLog) {
                                // Uploads the record built earlier; the result's success flag
                                // decides between finishing and storing it instead.
                                return lrsObservable.upload(lrsProgressAtomicReference.get());
                            }
                        })
                        .subscribe(
                                new Consumer<LrsUploadResult>() {
                                    @Override
                                    public void accept(final LrsUploadResult lrsUploadResult) throws Throwable {
                                        // A successful upload finishes at once; otherwise the
                                        // record is stored and "complete" is sent only after the
                                        // store succeeds.
                                        if (lrsUploadResult.success) {
                                            state.onNext("complete");
                                        } else {
                                            // Nested subscription, tracked through subscription()
                                            // like the outer one.
                                            subscription(
                                                    lrsObservable
                                                            .store(lrsProgressAtomicReference.get())
                                                            .subscribe(
                                                                    new Consumer<LrsProgress>() {
                                                                        @Override
                                                                        public void accept(LrsProgress lrsProgress) throws Throwable {
                                                                            state.onNext("complete");
                                                                        }
                                                                    },
                                                                    new Consumer<Throwable>() {
                                                                        @Override
                                                                        public void accept(Throwable throwable) throws Throwable {
                                                                            messages
                                                                                    .top
                                                                                    .error
                                                                                    .onNext(new ParameterizedMessage(R.string.consumer_kit_failed_to_store));

                                                                            state.onNext("error");
                                                                        }
                                                                    }
                                                            )
                                            );
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        // Any failure in the chain above also ends up here. If the
                                        // chain did not get as far as building the progress record,
                                        // it is built here from the loaded user and endpoints.
                                        final LrsProgress lrsProgressToStore = lrsProgressAtomicReference.get() != null
                                                ? lrsProgressAtomicReference.get()
                                                : newLrsProgress(user.accessToken, response);
                                        // Whatever step failed, the record is stored and the
                                        // screen still reaches "complete"; only a failing store
                                        // shows the error message and sends "error".
                                        subscription(
                                                lrsObservable
                                                        .store(lrsProgressToStore)
                                                        .subscribe(
                                                                new Consumer<LrsProgress>() {
                                                                    @Override
                                                                    public void accept(LrsProgress lrsProgress) throws Throwable {
                                                                        state.onNext("complete");
                                                                    }
                                                                },
                                                                new Consumer<Throwable>() {
                                                                    @Override
                                                                    public void accept(Throwable throwable) throws Throwable {
                                                                        messages
                                                                                .top
                                                                                .error
                                                                                .onNext(new ParameterizedMessage(R.string.consumer_kit_failed_to_store));

                                                                        state.onNext("error");
                                                                    }
                                                                }
                                                        )
                                        );
                                    }
                                }
                        )
        );
    }

    /**
     * Wraps the throwable in a ConsumerKitInitException with the content unit id and zip URL ("not
     * set" if no unit is loaded), then logs it with no extra messages.
     */
    public void logInitException(
            final Throwable throwable
    ) {
        logException(
                new ConsumerKitInitException(
                        throwable.getMessage(),
                        contentUnitId,
                        contentUnit != null ? contentUnit.zippedContentUrl : "not set",
                        throwable
                ),
                null
        );
    }

    /**
     * Sends the exception to Crashlytics together with readable context strings; for a subject
     * titled French with id 3 and unit 42, the strings include "subject = French 3" and
     * "contentUnitId = 42".
     */
    public void logException(
            final Exception exceptionToLog,
            final ArrayList<String> messages
    ) {
        // Each argument is a prebuilt "key = value" string; null subject, unit or messages fall
        // back to "not set" or "empty list", and the last string names this class and the
        // exception type.
        crashlyticsManager.logException(
                exceptionToLog,
                "subject = " + (subject != null ? subject.title + " " + subject.id : "not set"),
                "contentUnitId = " + contentUnitId,
                "zippedContentUrl = " + (contentUnit != null ? contentUnit.zippedContentUrl : "not set"),
                "messages = " + (messages != null ? Collections.joinStrings(messages) : "empty list"),
                ConsumerKitViewModel.class.getSimpleName() + " " + exceptionToLog.getClass().getSimpleName()
        );
    }

    /**
     * Builds a POST record for the store service whose header is a JSON string; an access token
     * abc gives {"Authorization":"Bearer abc"}. The userId comes from the user field and the URL
     * from apiEndpoints, so initialize must have set both.
     */
    private LrsProgress newLrsProgress(final String accessToken, final String response) {
        return new LrsProgress(
                user.userId,
                "POST",
                "{\"Authorization\":\"Bearer " + accessToken + "\"}",
                apiEndpoints.consumerKitStoreService,
                response,
                new Date()
        );
    }

    /**
     * Looks up the slideshow type for the unit's slideshowId; success and failure both go on to
     * the asset check, so a missing type does not stop loading.
     */
    private void finalizeLoad() {
        subscription(
                slideshowTypeObservable
                        .fetchAll(user, Arrays.asList(contentUnit.slideshowId))
                        .subscribe(
                                new Consumer<List<SlideshowType>>() {
                                    @Override
                                    public void accept(List<SlideshowType> slideshowTypes) throws Throwable {
                                        // The type is published only on an exact single match;
                                        // zero or several results leave currentSlideshowType
                                        // unchanged.
                                        if (slideshowTypes.size() == 1) {
                                            currentSlideshowType = slideshowTypes.get(0).type;

                                            ConsumerKitViewModel.this.slideshowType.onNext(currentSlideshowType);
                                        }

                                        checkForIncrementalUpdate();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        checkForIncrementalUpdate();
                                    }
                                }
                        )
        );
    }

    /**
     * Currently a direct hand-off to analyzeContentUnit.
     */
    private void checkForIncrementalUpdate() {
        analyzeContentUnit();
    }

    /**
     * Decides whether the zipped content can be used: no URL means failure, an existing asset goes
     * straight to unzipping, otherwise the asset is downloaded first.
     */
    private void analyzeContentUnit() {
        final String zippedContentUrl = contentUnit.zippedContentUrl;

        // A null or empty URL means there is nothing to download, so the retry error is shown
        // without any asset calls.
        if (zippedContentUrl == null || zippedContentUrl.isEmpty()) {
            handleOfflineContentNotPresent();
        } else {
            subscription(
                    assetsObservable
                            .assetExists(zippedContentUrl)
                            .subscribe(
                                    new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean aBoolean) throws Throwable {
                                            // The asset is already on disk, so no download is
                                            // needed.
                                            if (aBoolean) {
                                                handleOfflineContentPresent();
                                            } else {
                                                // Downloads the zip; doOnEvent routes the outcome
                                                // before the empty subscribe consumers run.
                                                subscription(
                                                        assetsObservable
                                                                .persistAsset(zippedContentUrl)
                                                                .doOnEvent(new BiConsumer<String, Throwable>() {
                                                                    @Override
                                                                    public void accept(String s, Throwable throwable) throws Throwable {
                                                                        // For a Maybe, doOnEvent also fires with both
                                                                        // arguments null when it completes empty, so an
                                                                        // empty result counts as failure just like an error.
                                                                        if (throwable == null && s != null) {
                                                                            handleOfflineContentPresent();
                                                                        } else {
                                                                            handleOfflineContentNotPresent();
                                                                        }
                                                                    }
                                                                })
                                                                .subscribe(
                                                                        new Consumer<String>() {
                                                                            // Left empty because the outcome was already handled
                                                                            // in doOnEvent; the error consumer also keeps a
                                                                            // download error from going unhandled.
                                                                            @Override
                                                                            public void accept(String s) throws Throwable {
                                                                            }
                                                                        },
                                                                        new Consumer<Throwable>() {
                                                                            @Override
                                                                            public void accept(Throwable throwable) throws Throwable {
                                                                            }
                                                                        }
                                                                )
                                                );
                                            }
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        // A failing existence check shows the same retry error as
                                        // a missing asset.
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            messages
                                                    .top
                                                    .errorWithAction
                                                    .onNext(new HashMap<String, ParameterizedMessage>() {{
                                                        put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                                        put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                                    }});

                                            state.onNext("error");
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Unzips the stored asset, checks that data.json exists in the result and parses it into
     * InputData; any failure before parsing shows the retry error.
     */
    private void handleOfflineContentPresent() {
        final String zippedContentUrl = contentUnit.zippedContentUrl;

        subscription(
                assetsObservable
                        .unzipAsset(zippedContentUrl)
                        .subscribe(
                                new Consumer<String>() {
                                    @Override
                                    public void accept(String currentZippedContentUrl) throws Throwable {
                                        // Stored before reading data.json so cleanup() can delete
                                        // the unzipped folder even if parsing fails.
                                        ConsumerKitViewModel.this.currentZippedContentUrl = currentZippedContentUrl;

                                        // Both paths are built from the unzip result; an unzip
                                        // path /x/unit gives /x/unit/data.json and
                                        // /x/unit/assets/.
                                        final String dataPath = currentZippedContentUrl + "/data.json";
                                        final String assetsPath = currentZippedContentUrl + "/assets/";

                                        subscription(
                                                assetsObservable
                                                        .rawAssetExists(dataPath)
                                                        .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                                            @Override
                                                            public MaybeSource<String> apply(Boolean aBoolean) {
                                                                // A missing data.json is turned into a
                                                                // FileNotFoundException so it reaches the same error
                                                                // consumer as a failed read.
                                                                if (aBoolean) {
                                                                    return assetsObservable.fetchTextAsset(dataPath);
                                                                } else {
                                                                    // The path in the exception names the file that was
                                                                    // expected.
                                                                    return Maybe.error(new FileNotFoundException(dataPath));
                                                                }
                                                            }
                                                        })
                                                        .subscribe(
                                                                new Consumer<String>() {
                                                                    @Override
                                                                    public void accept(String data) throws Throwable {
                                                                        // Sets the Crashlytics keys right before parsing so
                                                                        // a crash during parsing carries the subject, unit
                                                                        // id and zip URL.
                                                                        setCustomKeys();

                                                                        final ParseParameters parseParameters = new ParseParameters(
                                                                                contentUnit.slideshowId,
                                                                                contentUnit.id,
                                                                                assetsPath
                                                                        );

                                                                        // The parser gets the slideshow id, unit id and
                                                                        // assets folder so parsed content can point at files
                                                                        // under assetsPath.
                                                                        final Parser parser = new Parser(parseParameters);

                                                                        try {
                                                                            // Any throwable from parsing is caught below,
                                                                            // including runtime errors, so the fallback path
                                                                            // runs instead of the error state.
                                                                            final InputData inputData = parser.parseInputData(data);

                                                                            ConsumerKitViewModel.this.inputData.onNext(inputData);

                                                                            loadingComplete();
                                                                        } catch (Throwable throwable) {
                                                                            // On a parse failure the error is logged, the
                                                                            // unzipped folder is removed, and the unit is handed
                                                                            // to ConsumerKitWrapperActivity instead.
                                                                            logInitException(throwable);

                                                                            cleanup();

                                                                            // The target class and unit are emitted before the
                                                                            // "navigate" state, so both have already been sent
                                                                            // when that state arrives.
                                                                            next.onNext(ConsumerKitWrapperActivity.class);
                                                                            contentUnitToWrap.onNext(contentUnit);

                                                                            state.onNext("navigate");
                                                                        }
                                                                    }
                                                                },
                                                                new Consumer<Throwable>() {
                                                                    @Override
                                                                    public void accept(Throwable throwable) throws Throwable {
                                                                        // Reached when data.json is missing or cannot be
                                                                        // read; the user sees the retry error.
                                                                        messages
                                                                                .top
                                                                                .errorWithAction
                                                                                .onNext(new HashMap<String, ParameterizedMessage>() {{
                                                                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                                                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                                                                }});

                                                                        state.onNext("error");
                                                                    }
                                                                }
                                                        )
                                        );
                                    }
                                },
                                new Consumer<Throwable>() {
                                    // Reached when unzipping fails; same retry error as the other
                                    // asset failures.
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        messages
                                                .top
                                                .errorWithAction
                                                .onNext(new HashMap<String, ParameterizedMessage>() {{
                                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                                }});

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Shared failure path: shows the download-failed message with a retry label and sends "error".
     */
    private void handleOfflineContentNotPresent() {
        messages
                .top
                .errorWithAction
                .onNext(new HashMap<String, ParameterizedMessage>() {{
                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                }});

        state.onNext("error");
    }

    /**
     * Uses the same "not set" fallbacks as logException so Crashlytics keys stay readable before
     * the subject or unit is loaded.
     */
    private void setCustomKeys() {
        crashlyticsManager.setCustomKey("subject", subject != null ? subject.title + " " + subject.id : "not set");
        crashlyticsManager.setCustomKey("contentUnitId", Long.toString(contentUnitId));
        crashlyticsManager.setCustomKey("zippedContentUrl", contentUnit != null ? contentUnit.zippedContentUrl : "not set");
    }

    /**
     * Marks the screen ready, queues a ConsumerKit analytics event with true, and records a visit
     * for the unit.
     */
    private void loadingComplete() {
        // Sent before the analytics event and visit, so the view can show the content without
        // waiting for them.
        state.onNext("ready");

        analyticsEventManager.addToQueue(
                new AnalyticsEventManager.AnalyticEvent.ConsumerKitEvent(
                        true
                )
        );

        // onErrorComplete drops a failed visit, so recording it can never push the screen into an
        // error state.
        subscription(
                contentUnitObservable
                        .visit(
                                contentUnitId,
                                user
                        )
                        .onErrorComplete()
                        .subscribe()
        );
    }
}
