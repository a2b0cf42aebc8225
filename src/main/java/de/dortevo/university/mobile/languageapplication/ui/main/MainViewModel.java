/*
 * Main-screen view model that loads, in one reactive chain started by initialize(), the active
 * user, that user's subject, the subject's language, the online profile and the subject's
 * chapters, then the background, the chapter icons and a set of follow-up checks before publishing
 * "ready". It talks to the screen only through its public PublishSubjects: each navigation method
 * pushes a target activity class, sometimes ids or parameters, and then a state string the screen
 * acts on. Mutable fields (user, currentSubject, allChapters, iconsMap) are filled by initialize
 * and read by later methods, so most of them do nothing or depend on initialize having reached the
 * relevant step; reset() clears them. It also times the app-update prompts from stored timestamps
 * and starts an immediate Play Core in-app update.
 */
package de.dortevo.university.mobile.languageapplication.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterScorePair;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.UserFeedbackManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager;
import de.dortevo.university.mobile.languageapplication.message.ApplicationUpdateMessageChannel;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.message.MessageConsumer;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SubjectsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.message.MessageObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;
import de.dortevo.university.mobile.languageapplication.ui.dailymessage.DailyMessageActivity;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.impressum.ImpressumActivity;
import de.dortevo.university.mobile.languageapplication.ui.index.IndexActivity;
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageActivity;
import de.dortevo.university.mobile.languageapplication.ui.levelselect.LevelSelectActivity;
import de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished.LevelSelectUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.MonthlyRaceActivity;
import de.dortevo.university.mobile.languageapplication.ui.policies.PoliciesActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed.RetryLrsProgressFailedActivity;
import de.dortevo.university.mobile.languageapplication.ui.settings.SettingsActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity;
import de.dortevo.university.mobile.languageapplication.ui.subjectselect.SubjectSelectActivity;
import de.dortevo.university.mobile.languageapplication.ui.weeklystatistic.WeeklyStatisticActivity;
import de.dortevo.university.mobile.languageapplication.update.ChapterUpdateChecker;
import de.dortevo.university.mobile.languageapplication.update.ChapterUpdateStatus;
import de.dortevo.university.mobile.qrcode.BitmapUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

/**
 * Uses spotClient, messages, subscription(...), isOnline(), isConnected() and
 * isSpotClientConnected() without declaring them, so they come from BaseViewModel; the view calls
 * initialize() to start loading and onResume() on each resume.
 */
public class MainViewModel extends BaseViewModel {
    /**
     * Distinct codes emitted on showOneYearUpdate so the view can pick a prompt: the one-year
     * reminder, the one-month reminder after a cancel, or the fallback used when the in-app update
     * cannot be started.
     */
    public static final Integer SHOW_ONE_YEAR_UPDATE = 1;
    public static final Integer SHOW_ONE_MONTH_UPDATE = 10;
    public static final Integer SHOW_URL_UPDATE = 15;

    private final UserObservable userObservable;
    private final UserSubjectObservable userSubjectObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final ScoreObservable scoreObservable;
    private final LanguageObservable languageObservable;
    private final AssetsObservable assetsObservable;
    private final MessageObservable messageObservable;
    private final ChapterUpdateChecker chapterUpdateChecker;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final CurrentPlaceObservable currentPlaceObservable;
    /**
     * Held weakly so the view model does not keep a Context alive; every context.get() may return
     * null once the referent has been collected.
     */
    private final WeakReference<Context> context;
    private final LrsProgressUploader lrsProgressUploader;
    private final MessageCenter messageCenter;

    private final ContentManager contentManager;
    private final TeacherManager teacherManager;
    private final MainEntryManager mainEntryManager;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final SessionDataKeeperManager sessionDataKeeperManager;
    private final LocaleManager localeManager;
    private final LocalPreferenceManager localPreferenceManager;
    private final RemoteConfig remoteConfig;
    private final CrashlyticsManager crashlyticsManager;
    private final SpecialSettingsPreferenceManager specialSettingsPreferenceManager;
    private final UserFeedbackManager userFeedbackManager;

    /**
     * Carries string commands for the view: "loading", "error", "ready", "redirect", "navigate",
     * "navigateWithResult" and "cleanRedirect"; what each does is decided by the subscriber, and
     * as PublishSubjects these outputs replay nothing, so values sent before the view subscribes
     * are lost.
     */
    public final PublishSubject<String> state;
    /**
     * Target activity for the next state command; navigation paths emit ids or parameters, then
     * this class, then the state, in that order.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Set together with nextContentUnitId by select(): a chapter id with content unit 0L for the
     * chapter screen, or 0L with a content unit id when a test opens directly.
     */
    public final PublishSubject<Long> nextChapterId;
    public final PublishSubject<Long> nextContentUnitId;
    /**
     * Extra intent values for the next redirect; only myCourses() emits one, with "showBack" set
     * to true.
     */
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<Bitmap> avatar;
    public final PublishSubject<Subject> subject;
    public final PublishSubject<List<Chapter>> chapters;
    public final PublishSubject<Chapter> chapter;
    public final PublishSubject<Chapter> test;
    public final PublishSubject<Chapter> audioBook;
    public final PublishSubject<List<Chapter>> refreshSkills;
    public final PublishSubject<Bitmap> background;
    /**
     * Chapter id to icon bitmap; each emission is a fresh copy of iconsMap, so later changes to
     * the map do not alter a value a subscriber already holds.
     */
    public final PublishSubject<Map<Long, Bitmap>> icons;
    public final PublishSubject<Boolean> crashReportAccepted;
    public final PublishSubject<PushNotification> applicationUpdateAvailable;
    public final PublishSubject<Language> subjectLanguage;
    /**
     * Score colours per chapter, built by populateChapterTestScores() from test scores.
     */
    public final PublishSubject<List<ChapterScoreData>> chapterScorePairs;
    /**
     * Unread message count, plus one while a chapter update is pending for the subject (see
     * checkForMessages).
     */
    public final PublishSubject<Integer> unreadMessages;
    public final PublishSubject<Boolean> canGoToDownloads;
    public final PublishSubject<Boolean> canGoToTeacherMode;
    public final PublishSubject<Boolean> canAccessUnpublishedContent;
    public final PublishSubject<Boolean> canRetryLrsProgressFailed;
    public final PublishSubject<Boolean> languageGlobeVisibility;
    /**
     * Despite its name this carries any of the three SHOW_* codes, both from the timed check and
     * from failed update starts.
     */
    public final PublishSubject<Integer> showOneYearUpdate;
    public final PublishSubject<ParameterizedMessage> dialog;

    /**
     * Cache of chapter icons keyed by chapter id; while it holds entries populateIcons() skips all
     * downloads and reuses it, and only reset() empties it.
     */
    private final Map<Long, Bitmap> iconsMap;

    /**
     * Guards initializeListeners() so the chapter-update status listener is subscribed once per
     * instance, however often initialize() reaches "ready".
     */
    private boolean listenersInitialized;
    /**
     * Counts automatic retries while the classroom spot client is connected; allows five, after
     * which the error with a retry action is shown; reset() leaves it unchanged.
     */
    private int fails;

    /**
     * Filled during initialize(); null before that and after reset(), which the guards in
     * fetchUserAvatar, fetchLatestChapter and sendCurrentUserLocation check.
     */
    private User user;
    private UserOnlineProfile userOnlineProfile;
    private Subject currentSubject;
    /**
     * allChapters keeps every chapter of the subject in fetched order (icons are built from it);
     * currentChapters keeps only learning-path chapters sorted by index.
     */
    private List<Chapter> allChapters;
    private List<Chapter> currentChapters;

    /**
     * Stores every dependency and creates each output subject once; because the subjects are
     * final, the view's subscriptions stay valid across repeated initialize() calls.
     */
    public MainViewModel(
            @NonNull final UserObservable userObservable,
            @NonNull final UserSubjectObservable userSubjectObservable,
            @NonNull final UserAvatarComposerObservable userAvatarComposerObservable,
            @NonNull final SubjectObservable subjectObservable,
            @NonNull final ChapterObservable chapterObservable,
            @NonNull final ScoreObservable scoreObservable,
            @NonNull final LanguageObservable languageObservable,
            @NonNull final AssetsObservable assetsObservable,
            @NonNull final MessageObservable messageObservable,
            @NonNull final ChapterUpdateChecker chapterUpdateChecker,
            @NonNull final VirtualMoneyObservable virtualMoneyObservable,
            @NonNull final Context context,
            @NonNull final LrsProgressUploader lrsProgressUploader,
            @NonNull final MessageCenter messageCenter,
            @NonNull final ContentManager contentManager,
            @NonNull final TeacherManager teacherManager,
            @NonNull final MainEntryManager mainEntryManager,
            @NonNull final TemporaryDataKeeperManager temporaryDataKeeperManager,
            @NonNull final SessionDataKeeperManager sessionDataKeeperManager,
            @NonNull final LocalPreferenceManager localPreferenceManager,
            @NonNull final LocaleManager localeManager,
            @NonNull final RemoteConfig remoteConfig,
            @NonNull final CrashlyticsManager crashlyticsManager,
            @NonNull final CurrentPlaceObservable currentPlaceObservable,
            @NonNull final SpecialSettingsPreferenceManager specialSettingsPreferenceManager,
            @NonNull final UserFeedbackManager userFeedbackManager
    ) {
        super();
        this.userObservable = userObservable;
        this.userSubjectObservable = userSubjectObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.scoreObservable = scoreObservable;
        this.languageObservable = languageObservable;
        this.assetsObservable = assetsObservable;
        this.messageObservable = messageObservable;
        this.chapterUpdateChecker = chapterUpdateChecker;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.currentPlaceObservable = currentPlaceObservable;
        this.context = new WeakReference<>(context);
        this.lrsProgressUploader = lrsProgressUploader;
        this.messageCenter = messageCenter;
        this.contentManager = contentManager;
        this.teacherManager = teacherManager;
        this.mainEntryManager = mainEntryManager;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.sessionDataKeeperManager = sessionDataKeeperManager;
        this.localeManager = localeManager;
        this.localPreferenceManager = localPreferenceManager;
        this.remoteConfig = remoteConfig;
        this.crashlyticsManager = crashlyticsManager;
        this.specialSettingsPreferenceManager = specialSettingsPreferenceManager;
        this.userFeedbackManager = userFeedbackManager;

        state = PublishSubject.create();
        next = PublishSubject.create();
        nextChapterId = PublishSubject.create();
        nextContentUnitId = PublishSubject.create();
        redirectParameters = PublishSubject.create();
        avatar = PublishSubject.create();
        subject = PublishSubject.create();
        chapters = PublishSubject.create();
        chapter = PublishSubject.create();
        test = PublishSubject.create();
        audioBook = PublishSubject.create();
        refreshSkills = PublishSubject.create();
        background = PublishSubject.create();
        icons = PublishSubject.create();
        crashReportAccepted = PublishSubject.create();
        applicationUpdateAvailable = PublishSubject.create();
        subjectLanguage = PublishSubject.create();
        chapterScorePairs = PublishSubject.create();
        unreadMessages = PublishSubject.create();
        canGoToDownloads = PublishSubject.create();
        canGoToTeacherMode = PublishSubject.create();
        canAccessUnpublishedContent = PublishSubject.create();
        canRetryLrsProgressFailed = PublishSubject.create();
        languageGlobeVisibility = PublishSubject.create();
        showOneYearUpdate = PublishSubject.create();
        dialog = PublishSubject.create();

        iconsMap = new HashMap<>();
    }

    /**
     * Resolves each dependency through Fi.get by class and delegates to the main constructor; the
     * Context argument is looked up under ApplicationContext.
     */
    public MainViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(UserSubjectObservable.class),
                Fi.get(UserAvatarComposerObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(MessageObservable.class),
                Fi.get(ChapterUpdateChecker.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(ApplicationContext.class),
                Fi.get(LrsProgressUploader.class),
                Fi.get(MessageCenter.class),
                Fi.get(ContentManager.class),
                Fi.get(TeacherManager.class),
                Fi.get(MainEntryManager.class),
                Fi.get(TemporaryDataKeeperManager.class),
                Fi.get(SessionDataKeeperManager.class),
                Fi.get(LocalPreferenceManager.class),
                Fi.get(LocaleManager.class),
                Fi.get(RemoteConfig.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(CurrentPlaceObservable.class),
                Fi.get(SpecialSettingsPreferenceManager.class),
                Fi.get(UserFeedbackManager.class)
        );
    }

    @Override
    public void onResume() {
        // Runs on every resume: reports the screen position and recomputes the downloads entry,
        // which may change as the spot client connects or disconnects.
        super.onResume();

        sendCurrentUserLocation();
        // Downloads are reachable when the spot client is connected and the noDownloads feature is
        // off, or whenever the hide-downloads setting is off; e.g. disconnected with hiding
        // enabled gives false || false, so false.
        canGoToDownloads.onNext(((spotClient.isConnected() && !RuntimeFeatures.isEnabled(Feature.noDownloads)) || !specialSettingsPreferenceManager.isHideDownloadsEnabled()));
    }

    public void initialize() {
        // Published first so the view shows loading before any fetch starts; every terminal path
        // later replaces it with "ready", "error" or a redirect.
        state.onNext("loading");
        // initializeStates() turns teacher mode off and returns false, so the load continues.
        if (initializeStates()) return;

        languageGlobeVisibility.onNext(remoteConfig.languageGlobeVisibility());
        // Order matters: each step reads fields set by the previous ones (user, then
        // currentSubject), and a step that completes empty skips the later flatMaps until
        // defaultIfEmpty.
        subscription(
                userObservable.fetchActive()
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) {
                                // doOnEvent also fires with a null user when the lookup completes
                                // empty or fails, so this reports the missing user and publishes
                                // "error" instead of proceeding with it.
                                if (user == null) {
                                    messages.top.error.onNext(new ParameterizedMessage(R.string.main_error_no_active_user));
                                    state.onNext("error");
                                    return;
                                }
                                // Both flags are derived from the freshly loaded user before
                                // anything else, so the teacher and unpublished-content entries
                                // match this user.
                                canGoToTeacherMode.onNext(Users.isTeacher(user));
                                canAccessUnpublishedContent.onNext(Users.canAccessUnpublishedContent(user));

                                // Stored before fetchUserAvatar() because that method reads the
                                // field, not the lambda argument.
                                MainViewModel.this.user = user;
                                fetchUserAvatar();
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(User user) {
                                // Reads the field set just above rather than the parameter; both
                                // hold the same user here.
                                return subjectObservable.fetchActiveFor(MainViewModel.this.user);
                            }
                        })
                        .doOnSuccess(new Consumer<Subject>() {
                            @Override
                            public void accept(Subject subject) {
                                // The subject is published and stored before the message and spot
                                // checks, which may rely on currentSubject being set.
                                MainViewModel.this.subject.onNext(subject);
                                currentSubject = subject;
                                checkForQueuedUserMessages(user);
                                checkForSpotMessages();
                                registerSpotWifiChangesCallbacks();
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<Language>>() {
                            @Override
                            public MaybeSource<Language> apply(Subject subject) {
                                // The subject stores its own language code, which is converted to
                                // the dictionary's code before the language lookup.
                                return languageObservable.fetchByLanguageCode(Languages.dortevoLanguageCodeToDictionaryLanguageCode(subject.language));
                            }
                        })
                        .flatMap(new Function<Language, MaybeSource<UserOnlineProfile>>() {
                            @Override
                            public MaybeSource<UserOnlineProfile> apply(final @NonNull Language language) {
                                // Published here because the language value is not passed further
                                // down the chain; the next step switches to the online profile.
                                subjectLanguage.onNext(language);

                                return userObservable.fetchUserOnlineProfile(user);
                            }
                        })
                        .defaultIfEmpty(UserOnlineProfile.empty())
                        .toMaybe()
                        .doOnSuccess(new Consumer<UserOnlineProfile>() {
                            @Override
                            public void accept(final @NonNull UserOnlineProfile userOnlineProfile) {
                                // Because of the defaultIfEmpty before toMaybe, this also runs
                                // when the user, subject or language step produced nothing,
                                // storing UserOnlineProfile.empty() in that case.
                                MainViewModel.this.userOnlineProfile = userOnlineProfile;
                            }
                        })
                        .flatMap(new Function<UserOnlineProfile, MaybeSource<List<Chapter>>>() {
                            @Override
                            public MaybeSource<List<Chapter>> apply(UserOnlineProfile userOnlineProfile) {
                                // Uses currentSubject from the earlier step, since the profile
                                // argument does not carry the subject.
                                return chapterObservable.fetchAll(currentSubject.id);
                            }
                        })
                        .map(new Function<List<Chapter>, List<Chapter>>() {
                            @Override
                            public List<Chapter> apply(List<Chapter> chapters) {
                                // Splits the subject's chapters into four kinds; only the
                                // learning-path list continues down the chain, the others are
                                // published directly from this step.
                                List<Chapter> currentLearningPathChapters = new ArrayList<>();
                                List<Chapter> currentTestChapters = new ArrayList<>();
                                List<Chapter> currentAudioBookChapters = new ArrayList<>();
                                List<Chapter> currentRefreshSkillsChapters = new ArrayList<>();

                                // The if/else chain puts each chapter into the first kind it
                                // matches; a chapter matching none of the four predicates is left
                                // out of every list but stays in allChapters.
                                for (Chapter chapter : chapters) {
                                    if (Chapters.isChapterLearningPath(chapter)) {
                                        currentLearningPathChapters.add(chapter);
                                    } else if (Chapters.isChapterTest(chapter)) {
                                        currentTestChapters.add(chapter);
                                    } else if (Chapters.isChapterAudioBook(chapter)) {
                                        currentAudioBookChapters.add(chapter);
                                    } else if (Chapters.isChapterRefreshSkill(chapter)) {
                                        currentRefreshSkillsChapters.add(chapter);
                                    }
                                }

                                // Orders by ascending index, e.g. indexes 3, 1, 2 become 1, 2, 3;
                                // Integer.compare avoids the overflow a subtraction could produce.
                                Comparator<Chapter> comparator = new Comparator<Chapter>() {
                                    @Override
                                    public int compare(Chapter chapter1, Chapter chapter2) {
                                        return Integer.compare(chapter1.index, chapter2.index);
                                    }
                                };

                                // Test and audio-book chapters are not sorted, so the first of
                                // each in fetched order is the one published.
                                Collections.sort(currentLearningPathChapters, comparator);
                                Collections.sort(currentRefreshSkillsChapters, comparator);

                                // allChapters keeps the unsorted full list, including tests and
                                // audio books, which populateIcons() needs.
                                allChapters = chapters;
                                currentChapters = currentLearningPathChapters;

                                // Emitted only when non-empty, so the view keeps whatever it
                                // showed before when the subject has no test, audio book or
                                // refresh-skill chapter.
                                if (currentTestChapters.size() > 0) {
                                    test.onNext(currentTestChapters.get(0));
                                }

                                if (currentAudioBookChapters.size() > 0) {
                                    audioBook.onNext(currentAudioBookChapters.get(0));
                                }

                                if (currentRefreshSkillsChapters.size() > 0) {
                                    refreshSkills.onNext(currentRefreshSkillsChapters);
                                }

                                return currentChapters;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess(new Consumer<List<Chapter>>() {
                            @Override
                            public void accept(List<Chapter> chapters) {
                                // Switched to the main thread for this emission only; the final
                                // subscriber runs on an io thread again.
                                MainViewModel.this.chapters.onNext(chapters);
                            }
                        })
                        .observeOn(Schedulers.io())
                        .subscribe(new Consumer<List<Chapter>>() {
                            @Override
                            public void accept(final @NonNull List<Chapter> chapters) {
                                // Runs on an io thread after the chapters are shown;
                                // populateBackground() then continues the startup through
                                // populateIcons(), which publishes "ready".
                                temporaryDataKeeperManager.userHasSubject();

                                populateBackground();
                                checkLastAppUpdatePeriod();
                                processPendingFeedback();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final @NonNull Throwable throwable) {
                                // A SubjectsUndefinedException means the user has no subject yet;
                                // every other failure goes to the retry and error handling in the
                                // else branch.
                                if (ExceptionChecker.isLast(throwable, SubjectsUndefinedException.class)) {
                                    temporaryDataKeeperManager.userHasNoSubject();

                                    String forcedSubject = sessionDataKeeperManager.getForcedSubject();

                                    // Decides between picking an interface language first and
                                    // going straight to subject selection; a forced subject from
                                    // the session skips selection by assigning it directly.
                                    if (temporaryDataKeeperManager.shallUserPickLanguage()) {
                                        String forcedApplicationLanguage = sessionDataKeeperManager.getForcedApplicationLanguage();

                                        if (forcedApplicationLanguage != null) {
                                            // If the forced language is already active there is
                                            // nothing to switch, so loading restarts in place; the
                                            // return skips both the cleanRedirect and the
                                            // update-period check below.
                                            if (localeManager.getLanguage(context.get()).equals(forcedApplicationLanguage)) {
                                                initialize();

                                                return;
                                            }

                                            // Applying a new locale requires restarting the main
                                            // screen, hence the redirect to MainActivity.
                                            localeManager.setLocale(context.get(), forcedApplicationLanguage);

                                            next.onNext(MainActivity.class);
                                        } else {
                                            // "ASK_USER" opens the language picker; any other
                                            // value, including "CONTENT" and "DEVICE", ends the
                                            // same way: the forced subject or the subject
                                            // selection screen.
                                            if (remoteConfig.uiLanguagePicker().equals("ASK_USER")) {
                                                next.onNext(LanguageActivity.class);
                                            } else if (remoteConfig.uiLanguagePicker().equals("CONTENT") || remoteConfig.uiLanguagePicker().equals("DEVICE")) {
                                                if (forcedSubject != null) {
                                                    setSubjectForUser(forcedSubject);

                                                    return;
                                                }

                                                next.onNext(SubjectSelectActivity.class);
                                            } else {
                                                if (forcedSubject != null) {
                                                    setSubjectForUser(forcedSubject);

                                                    return;
                                                }

                                                next.onNext(SubjectSelectActivity.class);
                                            }
                                        }
                                    } else {
                                        // Reached when no language pick is needed;
                                        // setSubjectForUser() calls initialize() again on success,
                                        // so the return leaves this handler without a redirect.
                                        if (forcedSubject != null) {
                                            setSubjectForUser(forcedSubject);

                                            return;
                                        }

                                        next.onNext(SubjectSelectActivity.class);
                                    }

                                    // Issued after whichever target was chosen above, so the
                                    // redirect clears the back stack toward that screen.
                                    state.onNext("cleanRedirect");
                                } else {
                                    temporaryDataKeeperManager.userHasSubject();

                                    // With the spot client connected and no user, the
                                    // noAnonymousUsers feature forces sign-in; this branch does
                                    // not increment fails.
                                    if (isSpotClientConnected() && user == null && RuntimeFeatures.isEnabled(Feature.noAnonymousUsers)) {
                                        openSignIn();
                                    } else if (isSpotClientConnected() && ++fails <= 5) {
                                        Rafter.NE("MainViewModel", "initialize", String.format("SpotServer auto retry [%d / %d]", fails, 5));

                                        // Waits 2.5 seconds before calling initialize() again,
                                        // which starts with "loading" and a fresh chain; the
                                        // delay's error handler is empty.
                                        subscription(Maybe.just(true).delay(2500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) {
                                                initialize();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) {

                                            }
                                        }));
                                    } else {
                                        // The map carries both the message and the button label
                                        // for an error banner with an action.
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.main_error));
                                            put("label", new ParameterizedMessage(R.string.retry));
                                        }});

                                        state.onNext("error");
                                    }
                                }

                                // Runs for every path of this handler that did not return early
                                // above.
                                checkLastAppUpdatePeriod();
                            }
                        })
        );
    }

    /**
     * Composes the small avatar for the current user and publishes it; failures are swallowed, so
     * the view keeps its previous avatar.
     */
    public void fetchUserAvatar() {
        if (user == null) {
            return;
        }

        subscription(
                userAvatarComposerObservable.fetchBitmap(user, "MINI_AVATAR")
                        .subscribe(new Consumer<Bitmap>() {
                            @Override
                            public void accept(final @NonNull Bitmap bitmap) {
                                MainViewModel.this.avatar.onNext(bitmap);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final @NonNull Throwable throwable) {
                            }
                        })
        );
    }

    /**
     * Does nothing without a user or unless the temporary data keeper says this user should react
     * to an LRS upload trigger; then fetches after 10 seconds, and the subscriber ignores both the
     * value and any error.
     */
    public void fetchUserVirtualMoney() {
        if (user == null) {
            return;
        }

        if (temporaryDataKeeperManager.shallUserReactOnLrsProgressUploaderTriggered(user.userId)) {
            subscription(
                    Maybe.just(true).delay(10, TimeUnit.SECONDS)
                            .flatMap(new Function<Boolean, MaybeSource<VirtualMoney>>() {
                                @Override
                                public MaybeSource<VirtualMoney> apply(Boolean aBoolean) {
                                    return virtualMoneyObservable.fetchVirtualMoney(user);
                                }
                            })
                            .subscribe(new Consumer<VirtualMoney>() {
                                @Override
                                public void accept(final @NonNull VirtualMoney virtualMoney) {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final @NonNull Throwable throwable) {
                                }
                            })
            );
        }
    }

    /**
     * Publishes the user's latest chapter in this subject through chapter; needs both the subject
     * and the user, and errors are swallowed.
     */
    public void fetchLatestChapter() {
        if (currentSubject != null && user != null) {
            subscription(
                    chapterObservable.fetchLatest(user, currentSubject)
                            .doOnSuccess(new Consumer<Chapter>() {
                                @Override
                                public void accept(final @NonNull Chapter latestChapter) {
                                    chapter.onNext(latestChapter);
                                }
                            })
                            .subscribe(new Consumer<Chapter>() {
                                @Override
                                public void accept(final @NonNull Chapter latestChapter) {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final @NonNull Throwable throwable) {
                                }
                            })
            );
        }
    }


    /**
     * Builds a colour per chapter from the user's test scores in three stages: fetch chapter/test
     * pairs, fetch scores for their test ids, then match and colour them.
     */
    public void populateChapterTestScores() {
        if (currentSubject != null) {
            // The later map stage only receives scores, so the pairs are kept here to be matched
            // against them.
            final AtomicReference<List<ChapterTestPair>> chapterTestPairsRef = new AtomicReference<>();

            subscription(
                    subjectObservable.fetchSubjectTestIds(currentSubject.id)
                            .flatMap(new Function<List<ChapterTestPair>, MaybeSource<List<Score>>>() {
                                @Override
                                public MaybeSource<List<Score>> apply(final List<ChapterTestPair> chapterTestPairs) {
                                    chapterTestPairsRef.set(chapterTestPairs);

                                    // Pairs without a test id are skipped, so only real tests are
                                    // looked up in the score fetch.
                                    List<Long> testIds = new ArrayList<>();

                                    for (ChapterTestPair chapterTestPair : chapterTestPairs) {
                                        if (chapterTestPair.test != null) {
                                            testIds.add(chapterTestPair.test);
                                        }
                                    }

                                    return scoreObservable.fetch(user, testIds);
                                }
                            })
                            .map(new Function<List<Score>, List<ChapterScorePair>>() {
                                @Override
                                public List<ChapterScorePair> apply(List<Score> scores) {
                                    List<ChapterScorePair> chapterScorePairs = new ArrayList<>();

                                    // For each pair the first score with the same content unit id
                                    // wins (break), and pairs without a score are dropped; e.g.
                                    // pairs (A, 10), (B, null), (C, 12) with one score for 12 give
                                    // only (C, score).
                                    for (ChapterTestPair chapterTestPair : chapterTestPairsRef.get()) {
                                        for (Score score : scores) {
                                            if (chapterTestPair.test != null && chapterTestPair.test == score.contentUnitId) {
                                                chapterScorePairs.add(new ChapterScorePair(chapterTestPair.chapter, score.calculated));

                                                break;
                                            }
                                        }
                                    }

                                    return chapterScorePairs;
                                }
                            })
                            .map(new Function<List<ChapterScorePair>, List<ChapterScoreData>>() {
                                @Override
                                public List<ChapterScoreData> apply(List<ChapterScorePair> chapterScorePairs) {
                                    List<ChapterScoreData> chapterScoreDataList = new ArrayList<>();

                                    for (ChapterScorePair chapterScorePair : chapterScorePairs) {
                                        // Scores.getScoreColor turns the calculated score into the
                                        // colour the view shows; order follows the pairs from the
                                        // subject.
                                        chapterScoreDataList.add(new ChapterScoreData(chapterScorePair.chapter, Scores.getScoreColor(chapterScorePair.calculated)));
                                    }

                                    return chapterScoreDataList;
                                }
                            })
                            .subscribe(new Consumer<List<ChapterScoreData>>() {
                                @Override
                                public void accept(List<ChapterScoreData> chapterScoreDataList) {
                                    MainViewModel.this.chapterScorePairs.onNext(chapterScoreDataList);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {

                                }
                            })
            );
        }
    }

    /**
     * Starts uploading stored offline progress when online, and shows the retry entry once the
     * uploader reports completion with errors; each call adds another progress subscription.
     */
    public void syncOfflineProgress() {
        if (isOnline()) {
            lrsProgressUploader.start();

            subscription(
                    lrsProgressUploader.progress
                            .subscribe(new Consumer<Float>() {
                                @Override
                                public void accept(final @NonNull Float progress) {
                                    // Float.compare gives an exact match against the sentinel
                                    // value, so any other progress value is ignored.
                                    if (Float.compare(progress, LrsProgressUploader.STATUS_COMPLETE_WITH_ERRORS) == 0) {
                                        canRetryLrsProgressFailed.onNext(true);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final @NonNull Throwable throwable) {

                                }
                            })
            );
        }
    }

    /**
     * Opens a chapter; test chapters are loaded in full so their test content unit can open
     * directly in its own activity when one is mapped.
     */
    public void select(final Chapter chapter) {
        if (contentManager.isChapterTest(chapter)) {
            subscription(
                    chapterObservable.fetch(chapter.id)
                            .subscribe(new Consumer<Chapter>() {
                                @Override
                                public void accept(final @NonNull Chapter loadedChapter) {
                                    ContentUnit testContentUnit = null;

                                    // A null content-unit list is treated as empty, which leads to
                                    // the chapter-screen fallback below.
                                    for (ContentUnit contentUnit : loadedChapter.contentUnits != null ? loadedChapter.contentUnits : new ArrayList<ContentUnit>()) {
                                        if (ContentUnits.isTest(contentUnit)) {
                                            testContentUnit = contentUnit;

                                            break;
                                        }
                                    }

                                    // No test unit in the chapter: falls back to the chapter
                                    // screen with content unit 0L.
                                    if (testContentUnit == null) {
                                        nextChapterId.onNext(chapter.id);
                                        nextContentUnitId.onNext(0L);
                                        next.onNext(ChapterActivity.class);

                                        state.onNext("navigate");

                                        return;
                                    }

                                    // The content manager maps the unit to an activity; null means
                                    // no direct screen exists, which again uses the chapter
                                    // screen.
                                    Class contentActivity = contentManager.getContentActivity(testContentUnit);

                                    if (contentActivity == null) {
                                        nextChapterId.onNext(chapter.id);
                                        nextContentUnitId.onNext(0L);
                                        next.onNext(ChapterActivity.class);

                                        state.onNext("navigate");
                                    } else {
                                        // A directly opened test gets chapter id 0L and its unit
                                        // id, and the "navigateWithResult" state, unlike the
                                        // chapter-screen paths.
                                        nextChapterId.onNext(0L);
                                        nextContentUnitId.onNext(testContentUnit.id);
                                        next.onNext(contentActivity);

                                        state.onNext("navigateWithResult");
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final @NonNull Throwable throwable) {
                                    // A failed chapter load still navigates, to the chapter screen
                                    // with the original chapter id.
                                    nextChapterId.onNext(chapter.id);
                                    nextContentUnitId.onNext(0L);
                                    next.onNext(ChapterActivity.class);

                                    state.onNext("navigate");
                                }
                            })
            );
        } else {

            // Non-test chapters always open in the chapter screen starting at content unit 0L.
            nextChapterId.onNext(chapter.id);
            nextContentUnitId.onNext(0L);
            next.onNext(ChapterActivity.class);

            state.onNext("navigate");
        }
    }

    /**
     * The navigation methods below emit a target class and then a state; "redirect" is used for
     * ordinary screens.
     */
    public void dictionary() {
        next.onNext(DictionaryActivity.class);

        state.onNext("redirect");
    }

    /**
     * Ignored until a subject has been loaded, since the index belongs to the current subject.
     */
    public void index() {
        if (currentSubject != null) {
            next.onNext(IndexActivity.class);

            state.onNext("redirect");
        }
    }

    public void policies() {
        next.onNext(PoliciesActivity.class);

        state.onNext("redirect");
    }

    public void contact() {
        next.onNext(ImpressumActivity.class);

        state.onNext("redirect");
    }

    public void downloads() {
        next.onNext(DownloadsActivity.class);

        state.onNext("redirect");
    }

    /**
     * Sends the showBack parameter between the target class and the state, so it is already out
     * when the redirect is issued.
     */
    public void myCourses() {
        next.onNext(SubjectSelectActivity.class);
        redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("showBack", true);
        }});
        state.onNext("redirect");
    }

    /**
     * QR scanning is refused while the classroom HTTP server runs; the dialog message plus an
     * "error" state is sent instead of navigating.
     */
    public void scanQrCode() {
        if (SpotHttpServerInstance.isSet()) {
            dialog.onNext(new ParameterizedMessage(R.string.qr_code_scan_not_allowed_while_classroom_server_running));
            state.onNext("error");
        } else {
            next.onNext(QrCodeScanActivity.class);

            state.onNext("redirect");
        }
    }

    public void openNearbyClassroom() {
        next.onNext(SpotClientSettingsActivity.class);

        state.onNext("redirect");
    }

    public void settings() {
        next.onNext(SettingsActivity.class);

        state.onNext("redirect");
    }

    public void selectLevel() {
        next.onNext(LevelSelectActivity.class);

        state.onNext("redirect");
    }

    /**
     * Uses "navigateWithResult", so the view may expect a result back from the diploma screen.
     */
    public void showLevelTestDiploma() {
        next.onNext(StudentDiplomasActivity.class);

        state.onNext("navigateWithResult");
    }

    public void openScores() {
        next.onNext(WeeklyStatisticActivity.class);

        state.onNext("redirect");
    }

    public void teacherScreen() {
        next.onNext(MonthlyRaceActivity.class);

        state.onNext("redirect");
    }

    public void openMessages() {
        next.onNext(DailyMessageActivity.class);

        state.onNext("redirect");
    }

    public void retryLrsProgressFailed() {
        next.onNext(RetryLrsProgressFailedActivity.class);
        state.onNext("redirect");
    }

    /**
     * Switches teacher mode on before asking mainEntryManager for the entry activity, so the
     * returned class reflects teacher mode; initialize() turns it off again.
     */
    public void teacherMode() {
        teacherManager.setTeacherMode(true);

        next.onNext(mainEntryManager.getMainActivity());

        state.onNext("cleanRedirect");
    }

    public void unpublishedContent() {
        next.onNext(LevelSelectUnPublishedActivity.class);

        state.onNext("navigate");
    }

    /**
     * Clears the loaded user, subject, chapter lists and icon cache so the next initialize() and
     * populateIcons() fetch everything again; userOnlineProfile, fails and listenersInitialized
     * are kept.
     */
    public void reset() {
        user = null;

        allChapters = null;
        currentChapters = null;
        currentSubject = null;

        iconsMap.clear();
    }

    /**
     * Stores the cancel time in seconds since the epoch.
     */
    public void cancelOneYearAppUpdate() {
        long now = System.currentTimeMillis() / 1000;

        localPreferenceManager.saveOneYearUpdateCanceled(now);
    }

    public void cancelOneMonthAppUpdate() {
        long now = System.currentTimeMillis() / 1000;

        localPreferenceManager.saveOneMonthUpdateCanceled(now);
    }

    /**
     * Asks Play Core for update info and starts an immediate update flow through the given
     * launcher when one is available; a failed lookup or any exception asks the view for the URL
     * fallback instead.
     */
    public void startAppUpdate(ActivityResultLauncher<IntentSenderRequest> inAppUpdateResult) {
        try {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context.get());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // Nothing happens when no update is available; the IMMEDIATE type makes
                        // the update block the app until it finishes.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, inAppUpdateResult, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).setAllowAssetPackDeletion(true).build());
                    }
                }
            });

            // Lookup failures arrive asynchronously through the task listener, while the catch
            // below only covers failures thrown while setting up the task.
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    showOneYearUpdate.onNext(SHOW_URL_UPDATE);
                }
            });
        } catch (Exception ignored) {
            showOneYearUpdate.onNext(SHOW_URL_UPDATE);
        }

        // Runs synchronously, before the update task has completed, so the one-month cancel time
        // is stored whatever the outcome.
        cancelOneMonthAppUpdate();
    }

    /**
     * Returning true would stop initialize() right after "loading"; here it only resets teacher
     * mode.
     */
    private boolean initializeStates() {
        teacherManager.setTeacherMode(false);
        return false;
    }

    /**
     * A forced download from the session redirects to the downloads screen once loading is ready.
     */
    private boolean postInitializeStates() {
        if (sessionDataKeeperManager.getForcedDownload() != null) {
            downloads();

            return true;
        }

        return false;
    }

    /**
     * Checks and sets the flag before subscribing, so a second call returns at once.
     */
    private void initializeListeners() {
        if (listenersInitialized) return;
        listenersInitialized = true;

        initializeChapterUpdateChecker();
    }

    /**
     * Listens for results of chapterUpdateChecker.check() started by checkForUpdates(); both
     * results mark the current subject as checked, which stops checkForUpdates() from asking
     * again.
     */
    private void initializeChapterUpdateChecker() {
        subscription(
                chapterUpdateChecker.status
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(final @NonNull Integer status) {
                                // 5: an update is pending for the subject, 6: nothing to update
                                if (status == ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE) {
                                    temporaryDataKeeperManager.addSubjectAsCheckedForUpdate(currentSubject.id);
                                    temporaryDataKeeperManager.addPendingSubjectToUpdate(currentSubject.id);

                                    // The extra 1 adds the pending update to the unread-message
                                    // badge.
                                    checkForMessages(1);
                                } else if (status == ChapterUpdateStatus.STATUS_UPDATES_NOT_AVAILABLE) {
                                    temporaryDataKeeperManager.addSubjectAsCheckedForUpdate(currentSubject.id);
                                    temporaryDataKeeperManager.removePendingSubjectToUpdate(currentSubject.id);
                                }
                            }
                        })
        );
    }

    /**
     * Assigns the forced subject, given as a string id, to the user and restarts initialize(); any
     * failure, including an id that Long.valueOf cannot parse, sends the user to subject
     * selection.
     */
    private void setSubjectForUser(final String forcedSubject) {
        subscription(
                Maybe.just(true).subscribeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Function<Boolean, MaybeSource<List<Subject>>>() {
                            @Override
                            public MaybeSource<List<Subject>> apply(Boolean aBoolean) {
                                return subjectObservable.fetchAll();
                            }
                        })
                        .flatMap(new Function<List<Subject>, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(List<Subject> subjects) {
                                // The fetched subject list is not used; only its successful
                                // completion lets the chain fetch the forced subject.
                                return subjectObservable.fetch(Long.valueOf(forcedSubject));
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<UserOnlineProfile>>() {
                            @Override
                            public MaybeSource<UserOnlineProfile> apply(Subject subject) {
                                return userSubjectObservable.selectSubject(user, subject.id);
                            }
                        })
                        .subscribe(new Consumer<UserOnlineProfile>() {
                            @Override
                            public void accept(UserOnlineProfile userOnlineProfile) {
                                initialize();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                next.onNext(SubjectSelectActivity.class);

                                state.onNext("cleanRedirect");
                            }
                        })
        );
    }

    private void checkCrashReport() {
    }

    /**
     * Forwards application-update messages to the view when they are PushNotification instances;
     * other DataEntity types are not forwarded, and consume returns true in both cases.
     */
    private void checkMessageCenter() {
        subscription(
                messageCenter.applicationUpdateAvailable.observable()
                        .subscribe(new MessageConsumer<DataEntity, ApplicationUpdateMessageChannel>(messageCenter.applicationUpdateAvailable) {
                            @Override
                            public boolean consume(final @NonNull DataEntity pushNotification) {
                                if (pushNotification instanceof PushNotification) {
                                    applicationUpdateAvailable.onNext((PushNotification) pushNotification);
                                }

                                return true;
                            }
                        })
        );
    }

    /**
     * Loads the subject background; success and failure both continue with populateIcons(), so a
     * missing asset never stops the startup.
     */
    private void populateBackground() {
        subscription(
                assetsObservable.fetchAsset(currentSubject.backgroundUrl)
                        .subscribe(new Consumer<Bitmap>() {
                            @Override
                            public void accept(final @NonNull Bitmap bitmap) {
                                background.onNext(bitmap);

                                populateIcons();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final @NonNull Throwable throwable) {
                                // Falls back to the bundled chapter-select drawable, rendered
                                // through the current theme.
                                background.onNext(((BitmapDrawable) ResourcesCompat.getDrawable(context.get().getResources(), R.drawable.bg_chapter_select, context.get().getTheme())).getBitmap());

                                populateIcons();
                            }
                        })
        );
    }

    /**
     * Downloads icons only for test and audio-book chapters, and only when the cache is empty;
     * both paths end with the follow-up checks and "ready".
     */
    private void populateIcons() {
        if (iconsMap.size() == 0) {
            List<Maybe<Bitmap>> iconsMapList = new ArrayList<>();

            // allChapters is set by the chapter step of initialize(), which populateBackground()
            // follows, so it is filled before this runs.
            for (final Chapter chapter : allChapters) {
                if (!Chapters.isChapterTest(chapter) && !Chapters.isChapterAudioBook(chapter)) {
                    continue;
                }

                // A failed icon download is replaced by a broken-image vector, so a single bad
                // icon does not fail the whole set.
                iconsMapList.add(assetsObservable.fetchAsset(chapter.iconUrl)
                        .onErrorResumeNext(new Function<Throwable, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(Throwable throwable) {
                                return Maybe.just(BitmapUtil.INSTANCE.getBitmapFromVectorDrawable(context.get(), R.drawable.ic_broken_image_grey_48dp, 0));
                            }
                        }).doOnSuccess(new Consumer<Bitmap>() {
                            @Override
                            public void accept(Bitmap bitmap) {
                                // Each icon is cached and the map republished as it arrives; e.g.
                                // chapters [learning 1, test 5, audio 7] emit {5} and then {5, 7}.
                                iconsMap.put(chapter.id, bitmap);

                                icons.onNext(new HashMap<>(iconsMap));
                            }
                        }));
            }

            // concat fetches the icons one after another; an empty list completes at once, so a
            // subject without test or audio chapters still reaches "ready".
            subscription(
                    Maybe.concat(iconsMapList).toList()
                            .subscribe(new Consumer<List<Bitmap>>() {
                                @Override
                                public void accept(List<Bitmap> bitmaps) {
                                    fetchLatestChapter();
                                    populateChapterTestScores();

                                    checkCrashReport();
                                    checkMessageCenter();
                                    checkForMessages(0);
                                    checkForUpdates();

                                    initializeListeners();

                                    postInitializeStates();

                                    state.onNext("ready");
                                }
                            }, new Consumer<Throwable>() {
                                // Runs the same follow-ups as success, so an error here still
                                // publishes "ready".
                                @Override
                                public void accept(Throwable throwable) {
                                    fetchLatestChapter();
                                    populateChapterTestScores();

                                    checkCrashReport();
                                    checkMessageCenter();
                                    checkForMessages(0);
                                    checkForUpdates();

                                    initializeListeners();

                                    postInitializeStates();

                                    state.onNext("ready");
                                }
                            })
            );
        } else {
            // Cached path: publishes "ready" before the message and update checks and does not
            // refetch the latest chapter or the test scores.
            initializeListeners();

            postInitializeStates();

            icons.onNext(new HashMap<>(iconsMap));

            state.onNext("ready");

            checkCrashReport();
            checkMessageCenter();
            checkForMessages(0);
            checkForUpdates();
        }
    }

    /**
     * Publishes the unread message count plus extra, which is 0 normally and 1 while a chapter
     * update is pending.
     */
    private void checkForMessages(int extra) {
        subscription(
                messageObservable.fetchAllLocal()
                        .flatMap(new Function<List<Message>, MaybeSource<Integer>>() {
                            @Override
                            public MaybeSource<Integer> apply(List<Message> messages) {
                                // The local message list is not used; only its successful fetch
                                // leads to the unread count, and an empty result emits nothing.
                                return messageObservable.fetchUnreadCount(user);
                            }
                        })
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(final @NonNull Integer messages) {
                                // e.g. 3 unread messages with extra 1 publish 4.
                                unreadMessages.onNext(messages + extra);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final @NonNull Throwable throwable) {
                            }
                        })
        );
    }

    /**
     * Checks for chapter updates only without a spot client and only once per subject: a subject
     * already pending or already checked is skipped, and the result arrives through the listener
     * set up by initializeChapterUpdateChecker().
     */
    private void checkForUpdates() {
        if (!spotClient.isConnected() && !temporaryDataKeeperManager.isSubjectPendingToUpdate(currentSubject.id) && !temporaryDataKeeperManager.isSubjectCheckedForUpdate(currentSubject.id)) {
            chapterUpdateChecker.check(currentSubject.id);
        }
    }

    private void openSignIn() {
        next.onNext(SignInActivity.class);

        state.onNext("cleanRedirect");
    }

    /**
     * Reports the current screen and subject title for the user; skipped until both are loaded,
     * and the result is ignored.
     */
    private void sendCurrentUserLocation() {
        if (user == null || currentSubject == null) {
            return;
        }

        subscription(
                currentPlaceObservable.postScreenIndex(user, 14, currentSubject.title)
                        .subscribe()
        );
    }

    /**
     * Decides whether to show an update reminder from a stored checkpoint, using seconds since the
     * epoch for every timestamp.
     */
    private void checkLastAppUpdatePeriod() {
        long now = System.currentTimeMillis() / 1000;
        int currentVersionCode = localPreferenceManager.getUpdateCheckpointVersion();

        // When the stored checkpoint matches 200000396 the elapsed time is compared; e.g. canceled
        // with last time T and now T + 2592000 emits SHOW_ONE_MONTH_UPDATE.
        if (200000396 == currentVersionCode) {
            boolean isOneMonthUpdateCanceled = localPreferenceManager.getUpdateCheckpointCanceled();
            long lastUpdateTime = localPreferenceManager.getUpdateCheckpointTimestamp();

            if (isOneMonthUpdateCanceled) {
                // 30 days in seconds
                if (now - lastUpdateTime >= 2592000L) {
                    showOneYearUpdate.onNext(SHOW_ONE_MONTH_UPDATE);
                }
            } else {
                // 365 days in seconds
                if (now - lastUpdateTime >= 31536000L) {
                    showOneYearUpdate.onNext(SHOW_ONE_YEAR_UPDATE);
                }
            }
        } else {
            // A differing checkpoint only records now and 200000396, so no prompt is shown on this
            // call and the timers start from now.
            localPreferenceManager.saveUpdateCheckpoint(now, 200000396);
        }
    }

    /**
     * Sends pending user feedback only with a general connection and no spot client.
     */
    private void processPendingFeedback() {
        if (isConnected() && !isSpotClientConnected()) {
            userFeedbackManager.processPending();
        }
    }
}
