/*
 * Loads one content unit into an embedded lesson player and turns the user's actions in that
 * player into navigation events for the hosting screen. Loading runs as one chained fetch: user,
 * subject, keyboard, audio feedback and then content unit. Each result is pushed to its own
 * PublishSubject, and finalizeLoad then chooses between offline zipped content and online content
 * and prepares the player wrapper whose index.html URL is published. In parallel,
 * loadNavigationDependencies orders the chapter's units to find the next one and picks the close
 * and continue strategies that later answer close, continue and score events. The shared fields
 * are filled in that order, so scoring, closing and feedback calls are only meaningful after
 * initialize has loaded a content unit.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.data.tools.Resources;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ConsumerKitManager;
import de.dortevo.university.mobile.languageapplication.management.UserFeedbackManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.gamepacks.GamePacksObservable;
import de.dortevo.university.mobile.languageapplication.observable.keyboards.KeyboardsObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutCreator;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackPublishData;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.ChapterTestCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.ConsumerKitCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.DefaultCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.LessonCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.LevelTestCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue.ChapterTestContinueStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue.ConsumerKitContinueStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue.ContentUnitContinueStrategy;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue.LevelTestContinueStrategy;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

/**
 * View-model holding the loading state machine; every outcome reaches the view as a string on
 * state, plus values on the other public subjects.
 */
public class ConsumerKitWrapperViewModel extends BaseViewModel {
    /**
     * Path returned by unzipping the offline content zip; cleanup deletes it, and loadingError
     * uses its presence to tell an offline-opening failure from a download failure.
     */
    private String currentZippedContentUrl;
    /**
     * Absolute path of the bundled wrapper archive copied to files by prepareDefaultWrapper; kept
     * so cleanup can delete the copy.
     */
    private String currentZippedWrapperUrl;
    /**
     * Folder of the unzipped wrapper, from either the latest or the default wrapper path; cleanup
     * deletes it.
     */
    private String currentZippedWrapperUnzippedUrl;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final MethodsObservable methodsObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final AssetsObservable assetsObservable;
    private final ConsumerKitWrapperLibraryObservable consumerKitWrapperLibraryObservable;
    private final AudioFeedbackComposerObservable audioFeedbackComposerObservable;
    private final KeyboardsObservable keyboardsObservable;
    private final GamePacksObservable gamePacksObservable;
    private final CurrentPlaceObservable currentPlaceObservable;

    private final  SpecialSettingsPreferenceManager specialSettings;
    private final AnalyticsEventManager analyticsEventManager;
    private final ConsumerKitManager consumerKitManager;
    private final UserFeedbackManager feedbackManager;
    /**
     * Held weakly so the view model does not keep the context alive; every use reads it through
     * get().
     */
    private final WeakReference<Context> context;

    /**
     * Carries "loading", "ready", "error", "redirect", "justFinish", "cleanRedirect" and
     * "finishWithResult"; as PublishSubjects replay nothing, the view must subscribe before
     * initialize runs or it misses the early values.
     */
    public final PublishSubject<String> state;
    /**
     * Destination screen for "redirect" and "cleanRedirect"; its arguments are always emitted on
     * navigateParameters before it, so the view can read them when the class arrives.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> navigateParameters;

    public final PublishSubject<String> url;
    /**
     * True when the player must stream the content, false when a local copy is used or none could
     * be found.
     */
    public final PublishSubject<Boolean> onlineContent;
    public final PublishSubject<String> contentPath;
    public final PublishSubject<String> authToken;
    public final PublishSubject<List<AudioFeedbackNormalized>> audioFeedbackNormalizedList;
    public final PublishSubject<Long> slideshowId;
    public final PublishSubject<String> slideshowType;
    public final PublishSubject<String> language;
    public final PublishSubject<Long> publishContentUnitId;
    public final PublishSubject<Keyboard> keyboard;
    public final PublishSubject<ContentUnit> autoPlayNextContentUnit;
    public final PublishSubject<FeedbackPublishData> userFeedback;
    public final PublishSubject<Boolean> completedContinueButton;
    public final PublishSubject<Boolean> canRetry;
    public final PublishSubject<TabletTitleData> tabletTitle;

    /**
     * Becomes true only in loadingComplete; retry and both error callbacks set it back to false.
     */
    private boolean isLoadingComplete;
    /**
     * Set in order by the load chain (user, then subject, then contentUnit); code that
     * dereferences them assumes that chain has reached that stage.
     */
    private User user;
    private Subject subject;
    private ContentUnit contentUnit;
    /**
     * First unit after the current one in the chapter's ordering, or null when the current unit is
     * last or is a test; it drives auto-play, the continue strategy and the feedback finality
     * flag.
     */
    private ContentUnit nextContentUnit;
    /**
     * Method of the first unit this instance loaded; only set while null, so it survives later
     * initialize calls such as auto-play to the next unit.
     */
    private String initialMethodType;
    private long contentUnitId;
    /**
     * Decides between the level-test and chapter-test strategies for test units, and whether
     * canRetry is ever emitted.
     */
    private boolean isLevelTestContent = false;
    /**
     * Units of the chapter that share the current unit's method, in sorted order; empty for tests,
     * handed to the lesson close strategy.
     */
    private List<ContentUnit> currentMethodContentUnits = Collections.emptyList();
    /**
     * Defaults apply until loadNavigationDependencies has finished, so a close or continue during
     * loading uses them.
     */
    private ConsumerKitCloseStrategy consumerKitCloseStrategy = DefaultCloseStrategy.INSTANCE;
    private ConsumerKitContinueStrategy consumerKitContinueStrategy = ConsumerKitContinueStrategy.DefaultConsumerKitContinue.INSTANCE;

    /**
     * Written in the first stage of preCacheSingleGamePackAssets and read in its subscriber,
     * carrying whether the tag had no local packs before caching.
     */
    private boolean emptyGamePackLocally;

    public ConsumerKitWrapperViewModel(final UserObservable userObservable,
                                       final SubjectObservable subjectObservable,
                                       final ChapterObservable chapterObservable,
                                       final MethodsObservable methodsObservable,
                                       final ContentUnitObservable contentUnitObservable,
                                       final SlideshowTypeObservable slideshowTypeObservable,
                                       final AssetsObservable assetsObservable,
                                       final ConsumerKitWrapperLibraryObservable consumerKitWrapperLibraryObservable,
                                       final AudioFeedbackComposerObservable audioFeedbackComposerObservable,
                                       final KeyboardsObservable keyboardsObservable,
                                       final AnalyticsEventManager analyticsEventManager,
                                       final CurrentPlaceObservable currentPlaceObservable,
                                       final ConsumerKitManager consumerKitManager,
                                       final GamePacksObservable gamePacksObservable,
                                       final UserFeedbackManager feedbackManager,
                                       final SpecialSettingsPreferenceManager specialSettings,
                                       final Context context) {
        // Only the reference is stored; resources, package name and files directory are read
        // through it on demand.
        this.context = new WeakReference<>(context);

        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.methodsObservable = methodsObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.assetsObservable = assetsObservable;
        this.consumerKitWrapperLibraryObservable = consumerKitWrapperLibraryObservable;
        this.audioFeedbackComposerObservable = audioFeedbackComposerObservable;
        this.keyboardsObservable = keyboardsObservable;
        this.gamePacksObservable = gamePacksObservable;
        this.currentPlaceObservable = currentPlaceObservable;
        this.specialSettings = specialSettings;

        this.analyticsEventManager = analyticsEventManager;
        this.consumerKitManager = consumerKitManager;
        this.feedbackManager = feedbackManager;

        // Each instance creates its own subjects, so subscribers of a previous view model get
        // nothing from this one.
        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.navigateParameters = PublishSubject.create();

        this.url = PublishSubject.create();
        this.onlineContent = PublishSubject.create();
        this.contentPath = PublishSubject.create();
        this.authToken = PublishSubject.create();
        this.audioFeedbackNormalizedList = PublishSubject.create();
        this.slideshowId = PublishSubject.create();
        this.slideshowType = PublishSubject.create();
        this.language = PublishSubject.create();
        this.publishContentUnitId = PublishSubject.create();
        this.keyboard = PublishSubject.create();
        this.autoPlayNextContentUnit = PublishSubject.create();
        this.userFeedback = PublishSubject.create();
        this.completedContinueButton = PublishSubject.create();
        this.canRetry = PublishSubject.create();
        this.tabletTitle = PublishSubject.create();
    }

    public ConsumerKitWrapperViewModel() {
        // Resolves every dependency through Fi.get, with the application context standing in as
        // the Context.
        this(Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ConsumerKitWrapperLibraryObservable.class),
                Fi.get(AudioFeedbackComposerObservable.class),
                Fi.get(KeyboardsObservable.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(CurrentPlaceObservable.class),
                Fi.get(ConsumerKitManager.class),
                Fi.get(GamePacksObservable.class),
                Fi.get(UserFeedbackManager.class),
                Fi.get(SpecialSettingsPreferenceManager.class),
                Fi.get(ApplicationContext.class));
    }

    /**
     * Reloads with the stored id and test flag; before any other initialize call this is id 0 and
     * not a level test.
     */
    public void initialize() {
        initialize(this.contentUnitId);
    }

    /**
     * Keeps the previous level-test flag; after initialize(42, true), initialize(43) also loads 43
     * as level-test content.
     */
    public void initialize(final long contentUnitId) {
        initialize(contentUnitId, this.isLevelTestContent);
    }

    public void initialize(final long contentUnitId, final boolean isLevelTestContent) {
        // Emitted first so the view shows loading before any fetch starts.
        this.state.onNext("loading");
        this.canRetry.onNext(false);
        this.contentUnitId = contentUnitId;
        this.isLevelTestContent = isLevelTestContent;
        // Clears the previous unit and its next unit and strategies, so a close request during the
        // reload cannot act on stale data.
        this.nextContentUnit = null;
        this.contentUnit = null;
        this.consumerKitCloseStrategy = DefaultCloseStrategy.INSTANCE;
        this.consumerKitContinueStrategy = ConsumerKitContinueStrategy.DefaultConsumerKitContinue.INSTANCE;
        // Published at once, before any fetch, so the view knows the id even if loading later
        // fails.
        this.publishContentUnitId.onNext(contentUnitId);

        // Each stage starts only after the previous one emits; an error in any stage skips the
        // rest and lands in the error handler at the end.
        subscription(
                this.userObservable.fetchActive()
                        .flatMap(_user -> {
                            this.user = _user;
                            this.authToken.onNext(_user.accessToken);

                            return this.subjectObservable.fetchActiveFor(_user);
                        })
                        .flatMap(_subject -> {
                            this.subject = _subject;
                            this.language.onNext(_subject.language);

                            // Keyboard is looked up by the subject's language using the app's
                            // resources and package name.
                            return this.keyboardsObservable.fetchByLanguage(this.context.get().getResources(),
                                    this.context.get().getPackageName(),
                                    this.subject.language);
                        })
                        .flatMap(_keyboard -> {
                            this.keyboard.onNext(_keyboard);

                            // A failing audio feedback fetch becomes an empty list, so missing
                            // feedback sounds never stop the lesson from loading.
                            return this.audioFeedbackComposerObservable.fetch(_keyboard.language)
                                    .onErrorResumeNext(throwable -> Maybe.just(new ArrayList<>()));
                        })
                        .flatMap(_audioFeedbackNormalizedList -> {
                            // The fetched list goes through AudioPicker.INSTANCE.pick before being
                            // published.
                            this.audioFeedbackNormalizedList.onNext(AudioPicker.INSTANCE.pick(_audioFeedbackNormalizedList));

                            return this.contentUnitObservable.fetch(contentUnitId, null);
                        })
                        .subscribe(_contentUnit -> {
                            // initialMethodType is set before contentUnit, so whenever contentUnit
                            // is non-null here initialMethodType is too, which
                            // manageOnCloseRequest relies on.
                            if(this.initialMethodType == null) {
                                this.initialMethodType = _contentUnit.method;
                            }
                            this.contentUnit = _contentUnit;
                            // Start event is queued for every successful load, including reloads
                            // through retry or auto-play.
                            analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonStartEvent(this.contentUnit.id));
                            // finalizeLoad may stop early on a missing slideshow id, but
                            // navigation dependencies still load afterwards because the two calls
                            // are independent.
                            finalizeLoad();
                            loadNavigationDependencies();
                        }, throwable -> {
                            // Any failure of the load chain shows the same download-failed message
                            // with a retry label and switches state to "error".
                            this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                            }});
                            this.state.onNext("error");
                        })
        );
    }

    /**
     * Test units get the level-test or chapter-test strategy from isLevelTestContent; other units
     * get a lesson strategy with a chapter title resource and the method's units, where a null
     * list becomes empty.
     */
    private void setCloseStrategy(ContentUnit _contentUnit, List<ContentUnit> contentUnits) {
        if (_contentUnit  == null) return;

        if (ContentUnits.isTest(_contentUnit)) {
            if (isLevelTestContent) {
                consumerKitCloseStrategy = new LevelTestCloseStrategy();
            } else {
                consumerKitCloseStrategy = new ChapterTestCloseStrategy();
            }
        } else {
            // The resource name is "chapter_" plus the resource-safe method name; Android's
            // getIdentifier returns 0 when no such string resource exists.
            int resIdTest = context.get().getResources().getIdentifier("chapter_"+ Resources.toResourceSafeString(contentUnit.method), "string", context.get().getPackageName());
            consumerKitCloseStrategy = new LessonCloseStrategy(resIdTest,
                    Objects.requireNonNullElseGet(contentUnits, Collections::emptyList));
        }
    }

    /**
     * Must run after nextContentUnit is settled, because a non-test unit's strategy is told it is
     * last exactly when nextContentUnit is null.
     */
    private void setContinueStrategy(ContentUnit _contentUnit){
        if (_contentUnit == null) return;

        if (ContentUnits.isTest(_contentUnit)) {
            if (isLevelTestContent) {
                consumerKitContinueStrategy = new LevelTestContinueStrategy();
            } else {
                consumerKitContinueStrategy = new ChapterTestContinueStrategy();
            }
        } else {
            consumerKitContinueStrategy = new ContentUnitContinueStrategy(_contentUnit.chapterId, nextContentUnit == null);
        }
    }

    /**
     * Re-posts the user's place on every resume; before the first load finishes this does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendCurrentUserLocation();
    }

    /**
     * Arguments go out before the destination class, then "redirect" tells the view to navigate.
     */
    public void dictionary() {
        navigateParameters.onNext(new HashMap<String, Serializable>() {{
            put("hideClose", true);
        }});
        this.next.onNext(DictionaryActivity.class);
        this.state.onNext("redirect");
    }

    /**
     * Clears the ready flag and reloads the same content unit with the stored level-test flag.
     */
    public void retry() {
        this.isLoadingComplete = false;
        initialize(this.contentUnitId);
    }

    /**
     * Each stored path is deleted without waiting and its field cleared at once, so a second
     * cleanup does not delete the same path again; delete results and errors are not observed.
     */
    public void cleanup() {
        /* Clean the previous content */
        if (this.currentZippedContentUrl != null) {
            subscription(
                    this.assetsObservable.deleteRaw(new File(this.currentZippedContentUrl))
                            .subscribe()
            );
            this.currentZippedContentUrl = null;
        }

        /* Clean the previous wrapper */
        if (this.currentZippedWrapperUrl != null) {
            subscription(
                    this.assetsObservable.deleteRaw(new File(this.currentZippedWrapperUrl))
                            .subscribe()
            );
            this.currentZippedWrapperUrl = null;
        }

        /* Clean the previous unzipped wrapper */
        if (this.currentZippedWrapperUnzippedUrl != null) {
            subscription(
                    this.assetsObservable.deleteRaw(new File(this.currentZippedWrapperUnzippedUrl))
                            .subscribe()
            );
            this.currentZippedWrapperUnzippedUrl = null;
        }
    }

    /**
     * A known unzipped content path means opening the local copy failed, shown without a retry
     * action; otherwise the download failed and a retry label is offered.
     */
    public void loadingError() {
        this.isLoadingComplete = false;

        if (this.currentZippedContentUrl != null) { // we have an offline content
            this.messages.top.error.onNext(new ParameterizedMessage(R.string.storyline_opening_offline_asset_failed));
        } else { // no offline content
            this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                put("message", new ParameterizedMessage(R.string.storyline_downloading_assets_failed));
                put("label", new ParameterizedMessage(R.string.storyline_retry_download));
            }});
        }

        this.state.onNext("error");
    }

    /**
     * Used when a slide's script fails inside the player; reported like a failed download, with a
     * retry label.
     */
    public void javascriptSlideLoadError() {
        this.isLoadingComplete = false;

        this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
        }});
        this.state.onNext("error");
    }

    /**
     * Called by the view once the player has loaded; only here does the view model become ready.
     */
    public void loadingComplete() {
        this.isLoadingComplete = true;

        this.state.onNext("ready");
        this.analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.ConsumerKitEvent(false));

        registerSpotWifiChangesCallbacks();

        // Records the visit for the loaded unit and user; onErrorComplete turns a failed visit
        // into silent completion.
        subscription(
                this.contentUnitObservable.visit(this.contentUnitId, this.user)
                        .onErrorComplete()
                        .subscribe()
        );
    }

    public boolean isLoadingComplete() {
        return this.isLoadingComplete;
    }

    /**
     * Logs the stored content unit id, which is available even if loading has not finished.
     */
    public void logDropEvent() {
        this.analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonDropEvent(this.contentUnitId));
    }

    /**
     * Needs a loaded contentUnit, since its id is dereferenced for the analytics event.
     */
    public void onLessonScore(SlideshowScoreResult slideshowScoreResult) {
        // Fixed at 1; this code does not count earlier attempts.
        var numberOfScoredAttempts = 1;

        this.analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonCompleteEvent(this.contentUnit.id, slideshowScoreResult, numberOfScoredAttempts));
        // Both strategies get the same score so the later close and continue results reflect it.
        this.consumerKitCloseStrategy.setScore(slideshowScoreResult.getScore());
        this.consumerKitContinueStrategy.setScore(slideshowScoreResult.getScore());

        // The continue button is only ever switched on here; a score that does not allow
        // continuing emits nothing.
        if(consumerKitContinueStrategy.canContinue()){
            this.completedContinueButton.onNext(true);
        }

        setCanRetry(slideshowScoreResult);
    }

    /**
     * Compares the screen's densityDpi with Settings.lowResolutionDpi; a density equal to the
     * threshold counts as not low.
     */
    public boolean isLowResolution() {
        int density = this.context.get().getResources().getDisplayMetrics().densityDpi;
        return density < Settings.lowResolutionDpi;
    }

    /*
     * Pre caches the assets of a particular game pack.
     * If there was no pack locally and Spot is connected, the content is loaded again.
     */
    public void preCacheSingleGamePackAssets(final String tag) {
        // The local pack list is read first so the subscriber knows whether anything was cached
        // before.
        subscription(
                this.gamePacksObservable.fetchAllLocal(tag)
                    .flatMap(gamePacks -> {
                        this.emptyGamePackLocally = gamePacks.isEmpty();
                        return this.gamePacksObservable.preCacheSingleGamePackAssets(tag);
                    }).subscribe(isCached -> {
                        // Only when the tag had no local packs and caching succeeded with the Spot
                        // client connected is the whole content unit reloaded; otherwise success
                        // changes nothing.
                        if (this.emptyGamePackLocally) {
                            if(this.spotClient.isConnected()) {
                                retry();
                            }
                        }
                    }, error -> {
                        /*
                         * The assets could not be cached; with Spot connected the content is reported as not available.
                         */
                        if(this.spotClient.isConnected()){
                            handleOfflineContentNotPresent();
                        }
                    })
        );
    }

    /**
     * Builds a home-screen shortcut for the unit; a null unit creates nothing.
     */
    public void createShortcut(final ContentUnit contentUnit,
                               final Subject subject) {
        final ShortcutCreator shortcutCreator = new ShortcutCreator(this.context.get());

        if (contentUnit != null && contentUnit.previewImageId != null) {
            // With a preview image, the shortcut is created only after the bitmap arrives; a
            // failed fetch is ignored, so no shortcut is made in that case.
            subscription(
                    this.assetsObservable.fetchAsset(contentUnit.previewImageId)
                            .subscribe(bitmap -> shortcutCreator.createContentUnitShortcut(contentUnit, subject, bitmap),
                                    throwable -> {})
            );
        } else {
            if (contentUnit != null) {
                // Without a preview image id, the shortcut is created at once with no bitmap.
                shortcutCreator.createContentUnitShortcut(contentUnit, subject, null);
            }
        }
    }

    /**
     * Emits the next unit only for non-test units that have one; tests never auto-play.
     */
    public void handleAutoPlay() {
        if(this.contentUnit == null) return;
        if(!ContentUnits.isTest(this.contentUnit) && this.nextContentUnit != null) {
            this.autoPlayNextContentUnit.onNext(this.nextContentUnit);
        }
    }

    /**
     * Orders the chapter's units the way methods are ordered, then derives the next unit and the
     * current method's units and installs the close and continue strategies.
     */
    private void loadNavigationDependencies() {

        // Captured before the async stages so comparisons use the id of the unit this call started
        // with.
        final Long contentUnitId = this.contentUnit.id;

        // Carries the sorted methods from the first stage into the later map stage of the same
        // chain.
        AtomicReference methods = new AtomicReference();

        // fetch methods
        subscription(
                this.methodsObservable.fetchAll()
                        /* Sort methods by index and store internally */
                        .flatMap(_methods -> {
                            // Ascending by index; List.sort is stable, so methods with equal index
                            // keep their fetched order.
                            _methods.sort(new Comparator<Method>() {
                                @Override
                                public int compare(Method o1, Method o2) {
                                    if (o1.index > o2.index) {
                                        return 1;
                                    }
                                    if (o1.index < o2.index) {
                                        return -1;
                                    }
                                    return 0;
                                }
                            });
                            methods.set(_methods);
                            // Fetches the chapter the current unit belongs to, whose units are
                            // then ordered.
                            return this.chapterObservable.fetch(this.contentUnit.chapterId);
                        })
                        /* Group content units by method, sort relative content units by index */
                        .map(chapter -> {
                            // Example: methods A (index 0) and B (index 1) with units B2, A1, B1
                            // and C1 give groups A=[A1], B=[B1, B2] and C=[C1].
                            Map<String, List<ContentUnit>> groupedContentUnits = chapter.contentUnits.stream()
                                    .collect(Collectors.groupingBy(one -> one.method));
                            groupedContentUnits.values().forEach(contentUnits -> {
                                contentUnits.sort(Comparator.comparingInt(temp -> temp.index));
                            });

                            // Groups are concatenated in method order, so the example yields [A1,
                            // B1, B2]; C1 is dropped because no method named C was fetched.
                            List<ContentUnit> correctlySortedContentUnits = new ArrayList<ContentUnit>();
                            for (Method method : (List<Method>) methods.get()) {
                                if (groupedContentUnits.containsKey(method.name)) {
                                    correctlySortedContentUnits.addAll(
                                            groupedContentUnits.get(method.name));
                                }
                            }
                            return correctlySortedContentUnits;
                        })
                        /* Get the sorted units by method in a sequential list and set the navigation dependencies */
                        .map(contentUnits -> {
                            // Tests have no next unit and no method list, so auto-play and the
                            // lesson strategy get nothing to work with.
                            if (ContentUnits.isTest(this.contentUnit)) {
                                this.currentMethodContentUnits = Collections.emptyList();
                                return Collections.<ContentUnit>emptyList();
                            }
                            List<ContentUnit> nextContentUnits = new ArrayList<ContentUnit>();
                            AtomicBoolean afterCurrent = new AtomicBoolean(false);
                            this.currentMethodContentUnits = new ArrayList<>();
                            // The add happens before the flag is set, so the current unit itself
                            // is never among the following units; for [A1, A2, B1] with current A2
                            // the result is [B1] and the method list is [A1, A2].
                            contentUnits.forEach(contentUnit -> {
                                if (afterCurrent.get()) {
                                    nextContentUnits.add(contentUnit);
                                }
                                if (contentUnit.id == contentUnitId) {
                                    afterCurrent.set(true);
                                }
                                if(contentUnit.method.equals(this.contentUnit.method)){
                                    this.currentMethodContentUnits.add(contentUnit);
                                }
                            });
                            return nextContentUnits;
                        })
                        .subscribe(contentUnits -> {
                            if (!contentUnits.isEmpty()) {
                                // The first following unit, which may belong to the next method.
                                this.nextContentUnit = contentUnits.get(0);
                            } else {
                                this.nextContentUnit = null;
                            }

                            // Strategies are set only after nextContentUnit is final, since
                            // setContinueStrategy reads it.
                            setCloseStrategy(this.contentUnit, this.currentMethodContentUnits);

                            setContinueStrategy(this.contentUnit);

                        }, throwable -> {
                            // set the strategies from what was loaded so far and log the error
                            setCloseStrategy(this.contentUnit, this.currentMethodContentUnits);

                            // On failure the strategies are still built, from whatever method list
                            // is held at that point and with nextContentUnit as it stands.
                            setContinueStrategy(this.contentUnit);
                            Timber.e(throwable);
                        })
        );
    }

    /**
     * Result comes from the continue strategy, which holds any score given in onLessonScore.
     */
    public void onContinueClicked(){
        handleNavigationResult(consumerKitContinueStrategy.getContinueRedirectResult());
    }

    /**
     * The flag passed last is true while the current unit shares the method of the first unit
     * loaded, false after auto-play moved into another method.
     */
    public void manageOnCloseRequest() {
        handleNavigationResult(consumerKitCloseStrategy.getCloseRedirectResult(
                this.contentUnit,
                this.nextContentUnit,
                this.contentUnit != null && this.initialMethodType.equals(this.contentUnit.method)
        ));
    }

    /**
     * Maps a strategy result onto state values; any type not handled below, including null, falls
     * back to "justFinish".
     */
    private void handleNavigationResult(NavigationResult result){
        Timber.d("handleNavigationResult: %s", result);
        if(result instanceof NavigationResult.JustFinish){
            this.state.onNext("justFinish");
            return;
        }

        if(result instanceof NavigationResult.CleanRedirect){
            NavigationResult.CleanRedirect cleanRedirect = (NavigationResult.CleanRedirect)result;
            // Empty argument maps are not emitted, so the view keeps whatever it last received.
            if(!cleanRedirect.getArgs().isEmpty()){
                this.navigateParameters.onNext(cleanRedirect.getArgs());
            }
            // Destination is emitted before "cleanRedirect" so the view has it when handling the
            // state.
            this.next.onNext(cleanRedirect.getDestination());
            this.state.onNext("cleanRedirect");
            return;
        }

        if(result instanceof NavigationResult.FinishWithResult){

            NavigationResult.FinishWithResult finishWithResult = (NavigationResult.FinishWithResult)result;
            if(!finishWithResult.getArgs().isEmpty()){
                this.navigateParameters.onNext(finishWithResult.getArgs());
            }
            // Emits no destination; the view only finishes, with any arguments published just
            // before.
            this.state.onNext("finishWithResult");
            return;
        }

        this.state.onNext("justFinish");
    }

    /**
     * Stops with a logged exception and an error state when the unit has no slideshow id; then no
     * title, slideshow type, asset check or shortcut follows.
     */
    private void finalizeLoad() {
        if (this.contentUnit.slideshowId == null) {
            this.crashlyticsManager.logException(new Exception("Slideshow id is null for content unit " + this.contentUnit.id + " update on " + this.contentUnit.remoteUpdatedAt));
            this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                put("message", new ParameterizedMessage(R.string.consumer_kit_content_unit_null_slideshow_id));
                put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
            }});
            this.state.onNext("error");
            return;
        }

        this.slideshowId.onNext(this.contentUnit.slideshowId);

        loadTitle(this.contentUnit);

        // The slideshow type is published only when exactly one is returned; zero or several
        // publish nothing, and the asset check runs in every case, even on failure.
        subscription(
                this.slideshowTypeObservable.fetchAll(this.user, Arrays.asList(this.contentUnit.slideshowId))
                        .subscribe(_slideshowTypes -> {
                            if (_slideshowTypes.size() == 1) this.slideshowType.onNext(_slideshowTypes.get(0).type);

                            checkForIncrementalUpdate();
                        }, throwable -> {
                            // continue without the slideshow type
                            checkForIncrementalUpdate();
                        })
        );

        // Shortcut creation starts right away, in parallel with the slideshow-type fetch.
        createShortcut(this.contentUnit, this.subject);
    }

    /**
     * Runs only when the tablet lesson title setting is enabled; the chapter fetch only decides
     * whether a title is emitted, and fetch errors are ignored.
     */
    private void loadTitle(ContentUnit contentUnit) {
        if(this.specialSettings.isTabletLessonTitleEnabled()){
            subscription(
                    this.chapterObservable.fetch(contentUnit.chapterId)
                            .subscribe(chapter -> {
                                // Same "chapter_" resource naming as the lesson close strategy,
                                // combined with the lower-cased method name.
                                var resIdTitle = this.context.get().getResources().getIdentifier("chapter_"+Resources.toResourceSafeString(contentUnit.method), "string", this.context.get().getPackageName());
                                var keyMethod = new ParameterizedMessage(resIdTitle, contentUnit.method.toLowerCase(Locale.ROOT));
                                var isTest = ContentUnits.isTest(contentUnit);
                                // Tests show only the method heading; lessons also show the unit
                                // title.
                                tabletTitle.onNext(new TabletTitleData(keyMethod.getMessage(), isTest ? null : contentUnit.title));
                            }, throwable -> {
                            })
            );
        }
    }

    private void checkForIncrementalUpdate() {
        analyzeContentUnit();
    }

    /**
     * Decides where the content comes from. Example: a zip URL that is not stored locally, neither
     * force flag set, Spot client disconnected and on Wi-Fi shows the content online now and
     * persists the zip in the background.
     */
    private void analyzeContentUnit() {
        String zippedContentUrl = this.contentUnit.zippedContentUrl;

        sendCurrentUserLocation();

        // A null or empty zip URL leaves no offline option and goes straight to the not-present
        // error.
        if (zippedContentUrl != null && !zippedContentUrl.isEmpty()) {
            subscription(
                    this.assetsObservable.assetExists(zippedContentUrl)
                            .subscribe(aBoolean -> {
                                // A local copy always wins, whatever the force flags or connection
                                // say.
                                if (aBoolean) { //assets exist locally
                                    handleOfflineContentPresent();
                                } else {
                                    // Either force flag, or a connected Spot client, makes the
                                    // player wait for the zip download instead of streaming.
                                    if (this.consumerKitManager.forceLocalPersistence) {
                                        fetchZipAndHandleOfflineContent(zippedContentUrl);
                                    } else if (Settings.forceConsumerKitWrapperOfflineBundleUsage) {
                                        fetchZipAndHandleOfflineContent(zippedContentUrl);
                                    } else {
                                        if (isSpotClientConnected()) {
                                            fetchZipAndHandleOfflineContent(zippedContentUrl);
                                        } else {
                                            handleOnlineContent();
                                            // The background download is skipped when offline
                                            // bundles are disabled by setting, or when not on
                                            // Wi-Fi.
                                            if (!Settings.forceConsumerKitWrapperNoOfflineBundleUsage) {
                                                if (isWifi()) {
                                                    fetchZipInBackground(zippedContentUrl);
                                                }
                                            }
                                        }
                                    }
                                }
                            },throwable -> {
                                this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                }});
                                this.state.onNext("error");
                            })
            );
        } else {
            handleOfflineContentNotPresent(); //content zip url is empty
        }
    }

    /**
     * No content path is published in this case; the player gets only the wrapper URL.
     */
    private void handleOnlineContent() {
        this.onlineContent.onNext(true);

        prepareWrapper();
    }

    /**
     * The unzipped path is both published to the player and stored for cleanup and loadingError
     * before the wrapper is prepared.
     */
    private void handleOfflineContentPresent() {
        this.onlineContent.onNext(false);

        String zippedContentUrl = this.contentUnit.zippedContentUrl;

        subscription(
                this.assetsObservable.unzipAsset(zippedContentUrl)
                        .subscribe(originalString -> {
                            this.currentZippedContentUrl = originalString;
                            this.contentPath.onNext(originalString);

                            prepareWrapper();
                        }, throwable -> {
                            this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                                put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                            }});
                            this.state.onNext("error");
                        })
        );
    }

    /**
     * Also reached when the Spot client is connected but game pack caching failed.
     */
    private void handleOfflineContentNotPresent() {
        this.onlineContent.onNext(false);

        this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
        }});
        this.state.onNext("error");
    }

    /**
     * The outcome is decided in doOnEvent, where an error or a null value counts as not present,
     * so the subscribe handlers stay empty.
     */
    private void fetchZipAndHandleOfflineContent(String zippedContentUrl) {
        subscription(
                this.assetsObservable.persistAsset(zippedContentUrl)
                        .doOnEvent((originalString, throwable) -> {
                            if(throwable != null || originalString == null) {
                                handleOfflineContentNotPresent();
                            } else {
                                handleOfflineContentPresent();
                            }
                        })
                        .subscribe(originalString -> {

                        }, throwable -> {

                        })
        );
    }

    /**
     * Persists the zip with every outcome ignored; the current load is not affected.
     */
    private void fetchZipInBackground(String zippedContentUrl) {
        subscription(
                this.assetsObservable.persistAsset(zippedContentUrl)
                        .doOnEvent((originalString, throwable) -> {

                        })
                        .subscribe(originalString -> {

                        }, throwable -> {

                        })
        );
    }

    private void prepareWrapper() {
        // We load the latest wrapper version available
        prepareLatestWrapper();
    }

    /**
     * Environment is "experimental" only in the debug experimental mode, otherwise "production".
     */
    private void prepareLatestWrapper() {
        String absolutePath = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get()).getAbsolutePath();

        String environment;
        if (Settings.debugModeExperimentalConsumerKitMode) {
            environment = "experimental";
        } else {
            environment = "production";
        }

        final String finalEnvironment = environment;

        final AtomicReference<String> atomicPath = new AtomicReference<>();
        subscription(
                this.consumerKitWrapperLibraryObservable.ensure(environment, this.user)
                        .flatMap(path -> {
                            atomicPath.set(path);

                            return this.consumerKitWrapperLibraryObservable.fetchLocalVersion(finalEnvironment);
                        })
                        .flatMap(consumerKitWrapper -> {
                            // Example: version 3 in production gives "<files
                            // dir>/consumer_kit_wrapper_production_3".
                            String wrapperPath = absolutePath + "/consumer_kit_wrapper_" + finalEnvironment + "_" + consumerKitWrapper.version;

                            // The ensured archive is unzipped, renamed to the versioned folder,
                            // and that folder path is passed on.
                            return this.assetsObservable.unzipAsset(atomicPath.get())
                                    .flatMap(_path -> this.assetsObservable.renameAssetRaw(_path, wrapperPath))
                                    .flatMap(_path -> Maybe.just(wrapperPath));
                        })
                        .doOnEvent((filePath, throwable) -> {
                            // doOnEvent also fires on an empty completion with both values null,
                            // so an error or a missing path both fall back to the bundled wrapper;
                            // the error handler below stays empty.
                            if(filePath == null || throwable != null) prepareDefaultWrapper();
                        })
                        .subscribe(filePath -> {
                            this.currentZippedWrapperUnzippedUrl = filePath;

                            this.url.onNext("file:///" + filePath + "/index.html");
                        }, throwable -> {

                        })
        );
    }

    /**
     * Fallback: copies the wrapper bundled in raw resources into files, keeps the copy's path for
     * cleanup, unzips it and publishes its URL; a failure here is shown as an error with retry.
     */
    private void prepareDefaultWrapper() {
        subscription(
                this.assetsObservable.copyResourceRawToFiles(R.raw.consumer_kit_wrapper)
                        .flatMap(file -> {
                            this.currentZippedWrapperUrl = file.getAbsolutePath();
                            return this.assetsObservable.unzipAssetRaw(file.getAbsolutePath().replaceAll(".*/([^/+])", "$1"));
                        })
                        .subscribe(filePath -> {
                            this.currentZippedWrapperUnzippedUrl = filePath;

                            this.url.onNext("file:///" + filePath + "/index.html");
                        }, throwable -> {
                            this.messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                                put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                            }});
                            this.state.onNext("error");
                        })
        );
    }

    /**
     * Posted only once both user and unit are loaded, with a label like "Grammar: Past tense" made
     * of method and title.
     */
    private void sendCurrentUserLocation() {
        if (this.user != null && this.contentUnit != null) {
            String locationLabel = this.contentUnit.method + ": " + this.contentUnit.title;

            subscription(
                    this.currentPlaceObservable.postScreenIndex(this.user, 17, locationLabel)
                            .subscribe()
            );
        }
    }

    /**
     * Marks the close strategy completed first; feedback is asked for only when enabled and the
     * Spot client is not connected, otherwise auto-play runs at once.
     */
    public void onUserLessonCompletedSuccess() {
        this.consumerKitCloseStrategy.setCompleted(true);
        if (this.feedbackManager.isEnabled() && !isSpotClientConnected()) {
            showUserFeedback();
        } else {
            userFeedbackComplete();
        }
    }

    private void showUserFeedback() {
        // Final when there is no next unit or the unit is a test; needs a loaded user for the id
        // below.
        boolean isFinal = this.nextContentUnit == null;

        if (this.contentUnit != null) {
            isFinal = isFinal || ContentUnits.isTest(this.contentUnit) ? true : false;
        }

        this.userFeedback.onNext(new FeedbackPublishData(this.user.userId, contentUnitId, isFinal));
    }

    /**
     * Public so the view can resume the flow after feedback; it only triggers auto-play.
     */
    public void userFeedbackComplete() {
        handleAutoPlay();
    }

    /**
     * Only a test loaded as level-test content emits here: true unless the score is exactly 5,
     * including when no result is given; other content leaves canRetry at the false set by
     * initialize.
     */
    private void setCanRetry(SlideshowScoreResult slideshowScoreResult) {
        if(ContentUnits.isTest(this.contentUnit) && isLevelTestContent){
            if(slideshowScoreResult == null || slideshowScoreResult.getScore() != 5) {
                this.canRetry.onNext(true);
            } else {
                this.canRetry.onNext(false);
            }
        }
    }
}
