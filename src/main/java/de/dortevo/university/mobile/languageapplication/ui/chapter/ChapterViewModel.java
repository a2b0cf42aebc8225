/*
 * Loads one chapter for the active user and subject, groups its content units into learning-method
 * tiles, and drives navigation, test progress and offline download state for the chapter screen.
 * initialize runs a single reactive chain: user, then subject, then methods and their icon assets,
 * then personal coach availability, then the chapter. Each step stores its result in fields that
 * the later methods read, so select, petrolMeter, download and the populate helpers only work
 * after that chain has succeeded. Results reach the view only through the public PublishSubjects,
 * and the state subject carries strings such as loading, ready, error, navigate, navigateAndFinish
 * and cleanRedirect. Downloaders are kept in a DownloadKeeper under a key derived from the
 * chapter, so a screen opened again reattaches to a kept downloader instead of creating a new one.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.data.tools.Resources;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloadKeeperKeyGenerator;
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloader;
import de.dortevo.university.mobile.languageapplication.download.DownloadKeeper;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.personalcoach.PersonalCoachManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.gamepacks.GamePacksObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.DisplayableItem;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.PersonalCoachActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

/**
 * Every public subject is created once in the constructor and never replaced. PublishSubject does
 * not replay values, so a view must subscribe before initialize or the navigation methods emit, or
 * it misses those values.
 */
@SuppressWarnings("CodeBlock2Expr")
public class ChapterViewModel extends BaseViewModel {

  /**
   * These values are emitted on navigateMethod next to the target activity on next, so the view
   * can tell which kind of navigation a navigate state refers to.
   */
  public static final String NAVIGATE_METHOD_OPEN_CONTENT_UNITS_GROUP = "openContentUnitsGroup";
  public static final String NAVIGATE_METHOD_OPEN_CONTENT = "openContent";
  public static final String NAVIGATE_METHOD_OPEN_PERSONAL_COACH = "personalCoach";

  /**
   * The context is held weakly so the view model does not keep it alive. It is used only to look
   * up string resource ids by name and to get the package name.
   */
  private final WeakReference<Context> context;

  private final ContentManager contentManager;
  private final UserObservable userObservable;
  private final SubjectObservable subjectObservable;
  private final ChapterObservable chapterObservable;
  private final MethodsObservable methodsObservable;
  private final AssetsObservable assetsObservable;
  private final ScoreObservable scoreObservable;
  private final AnalyticsEventManager analyticsEventManager;
  private final GamePacksObservable gamePacksObservable;
  private final AudioFeedbackComposerObservable audioFeedbackComposerObservable;
  private final CurrentPlaceObservable currentPlaceObservable;
  private final PersonalCoachManager personalCoachManager;
  private final CrashlyticsManager crashlyticsManager;
  private final DownloadKeeper downloadKeeper;
  /**
   * normalizeContentUnits fills this list from the chapter's non-test, non-AI units, with one
   * group per distinct method, sorted by method index. populateAssets fetches one icon for each
   * entry.
   */
  private List<ContentUnitGroup> contentUnitsGroups;
  /**
   * This is the chapter's test unit. When several units are tests, the last one in chapter order
   * wins. While it is null, petrolMeter and populateProgress do nothing.
   */
  private ContentUnit test;
  /**
   * These methods are fetched during initialize. getIndexForMethod, getIconUrlForMethod and
   * checkForMissingMethods search them by name.
   */
  private List<Method> methods;
  /**
   * Maps a method's asset id to that asset's content URL. It is rebuilt on each initialize and
   * serves as the icon fallback when a method has no contentUrl of its own.
   */
  private Map<Long, String> methodsIcons;

  /**
   * The navigation methods emit their payload subjects first and this state last.
   */
  public final PublishSubject<String> state;
  public final PublishSubject<Class<? extends AppCompatActivity>> next;
  public final PublishSubject<List<ContentUnit>> contentUnits;
  public final PublishSubject<ContentUnit> contentUnit;
  public final PublishSubject<String> navigateMethod;
  public final PublishSubject<ParameterizedMessage> title;
  public final PublishSubject<String> method;
  public final PublishSubject<Subject> currentSubject;
  public final PublishSubject<Chapter> currentChapter;

  public final PublishSubject<Boolean> testExists;
  public final PublishSubject<List<DisplayableItem>> currentGroups;
  public final PublishSubject<Bitmap> icon;
  public final PublishSubject<Map<String, Bitmap>> icons;
  public final PublishSubject<Double> testProgress;

  /**
   * user, subject and chapter are set step by step while initialize runs. Each stays null until
   * its step succeeds, which is why sendCurrentUserLocation and populateProgress check for null.
   */
  private User user;
  private Subject subject;
  private Chapter chapter;
  /**
   * Counts failed initialize attempts for the auto retry. It is only ever incremented, so the
   * budget of five retries covers the whole life of this view model.
   */
  private int fails;
  /**
   * Kept so that retry and the auto retry can run initialize again, and so deleteDownloaded and
   * populateAvailableOffline can address the chapter's offline copy.
   */
  private long chapterId;
  /**
   * Stays false until the initialize chain reaches the personal coach step. onPersonalCoachClick
   * and the grid mapping both read it.
   */
  private Boolean personalCoachEnabled = false;
  /**
   * Derived from the chapter during initialize and null before that. Every download method uses it
   * to look up the kept downloader.
   */
  private String downloadKeeperKey;
  /**
   * Set by the first missing-method check, so the re-run of initialize that the check can trigger
   * does not check again and loop.
   */
  private boolean checkedOnceForMissingMethods;

  /**
   * downloading() relays these from the active ChapterDownloader. downloaded also carries the
   * offline status found by populateAvailableOffline.
   */
  public final PublishSubject<Boolean> downloaded;
  public final PublishSubject<Boolean> downloading;
  public final PublishSubject<Integer> downloadingTotal;
  public final PublishSubject<Integer> downloadingCurrent;
  public final PublishSubject<Float> downloadingProgress;
  public final PublishSubject<Boolean> downloadingFailed;
  public final PublishSubject<Boolean> downloadingCanceled;
  public final PublishSubject<Integer> downloadingNotification;

  public final PublishSubject<Boolean> fileDeletionDialog;

  /**
   * Delegates to the full constructor, with the ApplicationContext instance filling the Context
   * parameter.
   */
  public ChapterViewModel() {
    this(
        Fi.get(ContentManager.class),
        Fi.get(UserObservable.class),
        Fi.get(SubjectObservable.class),
        Fi.get(ChapterObservable.class),
        Fi.get(MethodsObservable.class),
        Fi.get(AssetsObservable.class),
        Fi.get(ScoreObservable.class),
        Fi.get(CurrentPlaceObservable.class),
        Fi.get(DownloadKeeper.class),
        Fi.get(CrashlyticsManager.class),
        Fi.get(AnalyticsEventManager.class),
        Fi.get(GamePacksObservable.class),
        Fi.get(AudioFeedbackComposerObservable.class),
        Fi.get(ApplicationContext.class),
        Fi.get(PersonalCoachManager.class)
    );
  }

  /**
   * Stores the collaborators and creates every output subject. Nothing is loaded or subscribed
   * here, so initialize must run before the other public methods have data to work on.
   */
  @VisibleForTesting
  @SuppressLint("CheckResult")
  public ChapterViewModel(
      final @NonNull ContentManager contentManager,
      final @NonNull UserObservable userObservable,
      final @NonNull SubjectObservable subjectObservable,
      final @NonNull ChapterObservable chapterObservable,
      final @NonNull MethodsObservable methodsObservable,
      final @NonNull AssetsObservable assetsObservable,
      final @NonNull ScoreObservable scoreObservable,
      final @NonNull CurrentPlaceObservable currentPlaceObservable,
      final @NonNull DownloadKeeper downloadKeeper,
      final @NonNull CrashlyticsManager crashlyticsManager,
      final @NonNull AnalyticsEventManager analyticsEventManager,
      final @NonNull GamePacksObservable gamePacksObservable,
      final @NonNull AudioFeedbackComposerObservable audioFeedbackComposerObservable,
      final @NonNull Context context,
      final @NonNull PersonalCoachManager personalCoachManager
  ) {
    this.contentManager = contentManager;
    this.userObservable = userObservable;
    this.subjectObservable = subjectObservable;
    this.chapterObservable = chapterObservable;
    this.methodsObservable = methodsObservable;
    this.assetsObservable = assetsObservable;
    this.scoreObservable = scoreObservable;
    this.analyticsEventManager = analyticsEventManager;
    this.gamePacksObservable = gamePacksObservable;
    this.audioFeedbackComposerObservable = audioFeedbackComposerObservable;
    this.currentPlaceObservable = currentPlaceObservable;
    this.personalCoachManager = personalCoachManager;
    this.crashlyticsManager = crashlyticsManager;
    this.downloadKeeper = downloadKeeper;

    this.context = new WeakReference<>(context);

    this.state = PublishSubject.create();
    this.next = PublishSubject.create();
    this.contentUnits = PublishSubject.create();
    this.contentUnit = PublishSubject.create();
    this.navigateMethod = PublishSubject.create();
    this.title = PublishSubject.create();
    this.method = PublishSubject.create();
    this.currentSubject = PublishSubject.create();
    this.currentChapter = PublishSubject.create();
    this.testExists = PublishSubject.create();
    this.currentGroups = PublishSubject.create();
    this.icon = PublishSubject.create();
    this.icons = PublishSubject.create();
    this.testProgress = PublishSubject.create();

    this.downloaded = PublishSubject.create();
    this.downloading = PublishSubject.create();
    this.downloadingTotal = PublishSubject.create();
    this.downloadingCurrent = PublishSubject.create();
    this.downloadingProgress = PublishSubject.create();
    this.downloadingFailed = PublishSubject.create();
    this.downloadingCanceled = PublishSubject.create();
    this.downloadingNotification = PublishSubject.create();

    this.fileDeletionDialog = PublishSubject.create();
  }

  @SuppressLint("CheckResult")
  public void initialize(final long chapterId) {
    // chapterId is stored before the chain starts so that retry and the auto retry can reload the
    // same chapter. If any step ends empty, the chain completes without calling either consumer,
    // and the state stays at loading.
    this.state.onNext("loading");
    this.chapterId = chapterId;
    subscription(this.userObservable.fetchActive()
        .flatMap(new Function<User, MaybeSource<Subject>>() {
          @Override
          public MaybeSource<Subject> apply(final User user) {
            ChapterViewModel.this.user = user;
            // The user is stored before its subject is requested because storeLatest later needs
            // both the user and the subject.
            return ChapterViewModel.this.subjectObservable.fetchActiveFor(ChapterViewModel.this.user);
          }
        })
        .flatMap(new Function<Subject, MaybeSource<List<Method>>>() {
          @Override
          public MaybeSource<List<Method>> apply(final Subject subject) {
            // The subject is stored here because the personal coach step reads its language and
            // download() passes it to the audio feedback precache.
            ChapterViewModel.this.currentSubject.onNext(subject);
            ChapterViewModel.this.subject = subject;
            return ChapterViewModel.this.methodsObservable.fetchAll();
          }
        })
        .flatMap(new Function<List<Method>, MaybeSource<List<Asset>>>() {
          @Override
          public MaybeSource<List<Asset>> apply(final List<Method> methods) {
            ChapterViewModel.this.methods = methods;
            // A fresh map on each run means icons from an earlier run do not linger.
            ChapterViewModel.this.methodsIcons = new HashMap<>();
            List<Maybe<Asset>> assets = new ArrayList<>();
            // Each method with an asset id gets a fetch whose success records assetId to
            // contentUrl. Methods without an asset id are skipped, and a fetch that completes
            // empty records nothing.
            for (Method method : methods) {
              if (method.assetId != null) {
                assets.add(ChapterViewModel.this.assetsObservable.fetchAssetData(method.assetId)
                    .doOnSuccess(new Consumer<Asset>() {
                      @Override
                      public void accept(final Asset asset) {
                        ChapterViewModel.this.methodsIcons.put(method.assetId, asset.contentUrl);
                      }
                    }));
              }
            }
            // concat subscribes to the fetches one after another, and toList then toMaybe produces
            // one success even for an empty list. So the chain continues when no method has an
            // asset, but a single failing fetch fails the whole chain.
            return Maybe.concat(assets).toList().toMaybe();
          }
        })
        .flatMap(new Function<List<Asset>, MaybeSource<Boolean>>() {
          @Override
          public MaybeSource<Boolean> apply(final List<Asset> methodAssets) {
            // The next steps read methodsIcons instead of this list; only the coach availability
            // flag is passed on.
            return personalCoachManager.isEnabled();
          }
        })
        .flatMap(new Function<Boolean, MaybeSource<Chapter>>() {
          @Override
          public MaybeSource<Chapter> apply(final Boolean aiEnabled) {
            // The coach is enabled only when the manager reports it enabled and the subject's
            // language is not in the unsupported list. For example, a manager result of true with
            // a listed language gives false.
            Boolean isAiEnabled = !Settings.personalCoachLanguageNotSupported.contains(subject.language) && aiEnabled;
            ChapterViewModel.this.personalCoachEnabled = isAiEnabled;
            return ChapterViewModel.this.chapterObservable.fetch(chapterId);
          }
        })
        .flatMap(new Function<Chapter, MaybeSource<Chapter>>() {
          @Override
          public MaybeSource<Chapter> apply(final Chapter chapter) {
            ChapterViewModel.this.chapter = chapter;
            // A chapter fetched from the API without embedded units has no unit list.
            if (chapter.contentUnits == null) {
              chapter.contentUnits = new ArrayList<>();
            }
            // On the first run only, if any unit names a method missing from the fetched list, the
            // method cache is reset in memory and by its updated-at marker. Methods are then
            // fetched again and initialize starts over. Returning empty ends this run before the
            // subscriber, so only the fresh run fills the screen.
            if (checkOnceForMissingMethods()) {
              return ChapterViewModel.this.methodsObservable.resetInMemory()
                  .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                      return ChapterViewModel.this.methodsObservable.resetUpdatedAt();
                    }
                  })
                  .flatMap(new Function<Boolean, MaybeSource<List<Method>>>() {
                    @Override
                    public MaybeSource<List<Method>> apply(final Boolean aBoolean) {
                      return ChapterViewModel.this.methodsObservable.fetchAll();
                    }
                  })
                  .flatMap(new Function<List<Method>, MaybeSource<Chapter>>() {
                    @Override
                    public MaybeSource<Chapter> apply(final List<Method> methods) {
                      ChapterViewModel.this.initialize(chapterId);
                      return Maybe.empty();
                    }
                  });
            } else {
              return Maybe.just(chapter);
            }
          }
        })
        .flatMap(new Function<Chapter, MaybeSource<Chapter>>() {
          @Override
          public MaybeSource<Chapter> apply(final Chapter chapter) {
            ChapterDownloadKeeperKeyGenerator chapterDownloadKeeperKeyGenerator = new ChapterDownloadKeeperKeyGenerator();
            // The key is fixed from the chapter here, so download, cancelDownload,
            // approveMobileDownload and populateCurrentlyDownloading all find the same kept
            // downloader.
            ChapterViewModel.this.downloadKeeperKey = chapterDownloadKeeperKeyGenerator.generateKey(chapter);
            ChapterViewModel.this.currentChapter.onNext(chapter);
            // Audiobook chapters skip storeLatest and pass the chapter through unchanged.
            if (contentManager.isChapterAudioBook(chapter)) {
              return Maybe.just(chapter);
            } else {
              return ChapterViewModel.this.chapterObservable.storeLatest(ChapterViewModel.this.user, ChapterViewModel.this.subject, chapter);
            }
          }
        })
        .subscribe(
            new Consumer<Chapter>() {
              @Override
              public void accept(final Chapter chapter) {
                // User and chapter are both set by this point, so the screen location can be
                // posted.
                ChapterViewModel.this.sendCurrentUserLocation();

                // Audiobook chapters get no method tiles. The screen goes straight to the unit
                // list of a synthetic group with index 0, method AUDIOBOOK, no icon, and a title
                // looked up under the resource name chapter_audiobook. finish true makes the state
                // navigateAndFinish.
                if (contentManager.isChapterAudioBook(chapter)) {
                  select(new ContentUnitGroup(0, new ParameterizedMessage(
                      context.get().getResources().getIdentifier(
                          "chapter_" + "AUDIOBOOK".toLowerCase(Locale.ROOT),
                          "string",
                          context.get().getPackageName()
                      )
                  ), "AUDIOBOOK", null), true);
                } else {
                  // Grouping must run first because populateAssets fetches one icon for each group
                  // built here.
                  normalizeContentUnits();
                  populateAssets();
                }
              }
            },
            new Consumer<Throwable>() {
              @Override
              public void accept(final Throwable throwable) {
                // The retry happens only while isSpotClientConnected() holds; otherwise the
                // short-circuit leaves fails unchanged. Because of the pre-increment, failures one
                // to five each schedule a retry and the sixth shows the error. For example, fails
                // 4 becomes 5 and retries, while fails 5 becomes 6 and stops.
                if (ChapterViewModel.this.isSpotClientConnected() && (++ChapterViewModel.this.fails <= 5)) {

                  Rafter.NE(
                      "ChapterViewModel", "initialize", String.format("SpotServer auto retry [%d / %d]",
                          ChapterViewModel.this.fails,
                          5
                      )
                  );

                  // Waits 2.5 seconds and then runs initialize again from the start. Any error
                  // from the delay itself is ignored.
                  ChapterViewModel.this.subscription(
                      Maybe.just(true)
                          .delay(2500L, TimeUnit.MILLISECONDS)
                          .subscribe(
                              new Consumer<Boolean>() {
                                @Override
                                public void accept(final Boolean aBoolean) {
                                  ChapterViewModel.this.initialize(chapterId);
                                }
                              },
                              new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                }
                              }
                          )
                  );
                } else {
                  // When retries are exhausted or there is no connection, an error with a retry
                  // action label is shown and the state becomes error. retry() reloads the same
                  // chapter.
                  messages.top.errorWithAction.onNext(
                      new HashMap<String, ParameterizedMessage>() {
                        {
                          put("message", new ParameterizedMessage(R.string.chapter_downloading_assets_failed));
                          put("label", new ParameterizedMessage(R.string.chapter_retry_download));
                        }
                      }
                  );
                  ChapterViewModel.this.state.onNext("error");
                }
              }
            }
        )
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both calls run again each time the screen resumes, for example after returning from the
    // test. They do nothing until initialize has set the fields they need.
    populateProgress();
    sendCurrentUserLocation();
  }

  @MainThread
  public void select(final ContentUnitGroup contentUnitsGroup) {
    select(contentUnitsGroup, false);
    // This is the user-initiated path: it navigates without finishing the screen and queues an
    // analytics event for the group's method.
    this.analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.ChapterClickLearningMethodEvent(contentUnitsGroup.method));
  }

  @MainThread
  public void select(
      final ContentUnitGroup contentUnitsGroup, final boolean finish
  ) {
    // Requires a loaded chapter. Only units whose method equals the group's method are kept.
    List<ContentUnit> contentUnitsOfMethod = new ArrayList<>();
    for (ContentUnit contentUnit : this.chapter.contentUnits) {
      if (contentUnit.method.equals(contentUnitsGroup.method)) {
        contentUnitsOfMethod.add(contentUnit);
      }
    }
    // Sorts by ascending unit index. Units with equal index keep their chapter order because
    // Collections.sort is stable.
    Collections.sort(contentUnitsOfMethod, new Comparator<ContentUnit>() {
      @Override
      public int compare(final ContentUnit o1, final ContentUnit o2) {
        if (o1.index > o2.index) {
          return 1;
        } else if (o1.index < o2.index) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    // The unit list, method and title are emitted before next and state, so a view that reacts to
    // state already has the payload.
    this.contentUnits.onNext(contentUnitsOfMethod);

    this.method.onNext(contentUnitsGroup.method);
    this.title.onNext(contentUnitsGroup.title);

    this.next.onNext(ContentUnitsGroupActivity.class);
    this.navigateMethod.onNext(NAVIGATE_METHOD_OPEN_CONTENT_UNITS_GROUP);
    this.state.onNext(finish ? "navigateAndFinish" : "navigate");
  }

  @MainThread
  public void petrolMeter() {
    // Opens the chapter's test directly and does nothing when the chapter has no test.
    if (this.test != null) {
      Class<? extends AppCompatActivity> nextClass = contentManager.getContentActivity(this.test);

      if (nextClass != null) {
        this.contentUnit.onNext(this.test);
        this.next.onNext(nextClass);
        this.navigateMethod.onNext(NAVIGATE_METHOD_OPEN_CONTENT);
        this.state.onNext("navigate");
      } else {
        // Reached when the content manager maps the test's type to no activity.
        this.messages.top.error.onNext(new ParameterizedMessage(R.string.chapter_content_type_undefined));
        this.state.onNext("error");
      }
    }
  }

  @MainThread
  public void home() {
    // Targets MainActivity with the cleanRedirect state rather than a plain navigate.
    this.next.onNext(MainActivity.class);
    this.state.onNext("cleanRedirect");
  }

  @MainThread
  public void retry() {
    // Reloads using the chapterId stored by the last initialize call.
    initialize(this.chapterId);
  }

  @MainThread
  public void download() {
    // If a downloader is already kept under the chapter key, this only reattaches the relays to it
    // and does not start a new one.
    if (downloadKeeper.exists(downloadKeeperKey)) {
      downloading((ChapterDownloader) downloadKeeper.get(downloadKeeperKey));
    } else {
      // The new downloader works from the chapter title and units loaded by initialize. It is
      // relayed first and then stored in the keeper so that later screens can find it.
      ChapterDownloader downloader = new ChapterDownloader(this.chapter.title, this.chapter.contentUnits);
      downloading(downloader);
      downloadKeeper.add(downloadKeeperKey, downloader);
      // After that, game pack assets are precached and then audio feedback for the subject's
      // language. The results and errors of this precaching are dropped.
      subscription(doPrecacheGamePacks()
          .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final Boolean aBoolean) {
              return doPrecacheAudioFeedback(subject);
            }
          })
          .subscribe(b -> {
          }, e -> {
          }));
    }
  }

  @MainThread
  public void undownload() {
    // downloaded false is emitted immediately, without waiting for the deletion result.
    deleteDownloaded();
    this.downloaded.onNext(false);
  }

  @MainThread
  public void cancelDownload() {
    // Does nothing when no downloader is kept under the chapter key.
    if (downloadKeeper.exists(downloadKeeperKey)) {
      ((ChapterDownloader) downloadKeeper.get(downloadKeeperKey)).cancel();
    }
  }

  @MainThread
  public void onPersonalCoachClick() {
    // The flag comes from the initialize chain, so before that chain finishes this always reports
    // the coach as unavailable.
    if (personalCoachEnabled) {
      this.next.onNext(PersonalCoachActivity.class);
      this.navigateMethod.onNext(NAVIGATE_METHOD_OPEN_PERSONAL_COACH);
      this.state.onNext("navigate");
    } else {
      this.messages.top.error.onNext(new ParameterizedMessage("Personal coach is not available at the moment"));
      this.state.onNext("error");
    }
  }

  @MainThread
  @SuppressWarnings("unused")
  public void approveMobileDownload() {
    // Calls the kept downloader's notify(int) and does nothing when no downloader is kept.
    if (downloadKeeper.exists(downloadKeeperKey)) {
      ((ChapterDownloader) downloadKeeper.get(downloadKeeperKey)).notify(1);
    }
  }

  private Maybe<Boolean> doPrecacheGamePacks() {
    return gamePacksObservable.preCacheAllGamePacksAssets();
  }

  private Maybe<Boolean> doPrecacheAudioFeedback(Subject subject) {
    // Fetch errors become an empty list and every list maps to true, so a failed audio feedback
    // fetch never fails the precache chain. A fetch that completes empty still completes empty.
    return audioFeedbackComposerObservable.fetch(subject.language)
        .onErrorReturnItem(Collections.emptyList())
        .map(new Function<List<AudioFeedbackNormalized>, Boolean>() {
          @Override
          public Boolean apply(final List<AudioFeedbackNormalized> audioFeedbackNormalizeds) {
            return true;
          }
        });
  }

  private void downloading(ChapterDownloader downloader) {
    // downloading true is emitted first. Each downloader stream is then relayed to the matching
    // subject, and every subscription is added through subscription().
    downloading.onNext(true);

    subscription(downloader.notification.subscribe(new Consumer<Integer>() {
      @Override
      public void accept(final Integer notification) {
        ChapterViewModel.this.downloadingNotification.onNext(notification);
      }
    }));
    subscription(downloader.total.subscribe(new Consumer<Integer>() {
      @Override
      public void accept(final Integer total) {
        ChapterViewModel.this.downloadingTotal.onNext(total);
      }
    }));
    subscription(downloader.current.subscribe(new Consumer<Integer>() {
      @Override
      public void accept(final Integer current) {
        ChapterViewModel.this.downloadingCurrent.onNext(current);
      }
    }));
    subscription(downloader.progress.subscribe(new Consumer<Float>() {
      @Override
      public void accept(final Float progress) {
        // negative values signal finished, failed and canceled
        if (progress == -1.0F) {
          // -1 means finished: downloading stops and downloaded becomes true.
          ChapterViewModel.this.downloading.onNext(false);
          ChapterViewModel.this.downloaded.onNext(true);
        } else if (progress == -2.0F) {
          // -2 means failed: along with the failure flag, the chapter's offline data is deleted
          // through deleteDownloaded.
          ChapterViewModel.this.downloading.onNext(false);
          ChapterViewModel.this.downloadingFailed.onNext(true);

          deleteDownloaded();
        } else if (progress == -3.0F) {
          // -3 means canceled: only the flags change and no offline data is deleted.
          ChapterViewModel.this.downloading.onNext(false);
          ChapterViewModel.this.downloadingCanceled.onNext(true);
        } else {
          // Every other value, 0 included, is forwarded as ordinary progress.
          ChapterViewModel.this.downloadingProgress.onNext(progress);
        }
      }
    }));
  }

  private void deleteDownloaded() {
    // Both the result and any error are dropped, so callers cannot tell whether the deletion
    // succeeded.
    subscription(this.chapterObservable.deleteOffline(this.chapterId).subscribe(
        new Consumer<Boolean>() {
          @Override
          public void accept(final Boolean aBoolean) {

          }
        },
        new Consumer<Throwable>() {
          @Override
          public void accept(final Throwable throwable) {

          }
        }));
  }

  private void normalizeContentUnits() {
    // Tests set the test field, and AI units are dropped. Every other unit joins one group per
    // distinct method, in first-seen order; groups tracks which methods are already seen. For
    // example, methods B, A, B give groups B and A, and the sort then orders them by method index.
    List<String> groups = new ArrayList<>();
    this.contentUnitsGroups = new ArrayList<>();
    for (ContentUnit contentUnit : this.chapter.contentUnits) {
      if (ContentUnits.isTest(contentUnit)) {
        this.test = contentUnit;
      } else if (ContentUnits.isAi(contentUnit)) {
        // AI content units get no group of their own
      } else {
        if (groups.indexOf(contentUnit.method) == -1) {
          groups.add(contentUnit.method);
          // getIdentifier returns 0 when no string has that name. The group is still added, and
          // the miss is logged below.
          int title = this.context.get().getResources().getIdentifier(
              "chapter_" + Resources.toResourceSafeString(contentUnit.method),
              "string",
              this.context.get().getPackageName()
          );

          // A null icon URL also still produces a group. That group's fetch in populateAssets then
          // yields no bitmap.
          String iconUrl = getIconUrlForMethod(contentUnit.method);

          // The group index comes from the method list, so the tile order follows method indexes
          // rather than unit order.
          this.contentUnitsGroups.add(new ContentUnitGroup(getIndexForMethod(contentUnit.method), new ParameterizedMessage(title,
              contentUnit.method.toLowerCase(Locale.ROOT)
          ), contentUnit.method, iconUrl));

          if (title <= 0) {
            logMissingMethodTextException(contentUnit.method, title, this.chapter);
          }
          if (iconUrl == null) {
            logMissingMethodUrlException(contentUnit.method, this.chapter);
          }
        }
      }
    }
    // Ascending method index; methods unknown to the list get index 0 and sort first.
    Collections.sort(this.contentUnitsGroups, new Comparator<ContentUnitGroup>() {
      @Override
      public int compare(final ContentUnitGroup o1, final ContentUnitGroup o2) {
        if (o1.index > o2.index) {
          return 1;
        } else if (o1.index < o2.index) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    // The personal coach flag is passed into the grid mapping together with the sorted groups.
    List<DisplayableItem> processed = DisplayableItem.Companion
        .mapToGridData(contentUnitsGroups, personalCoachEnabled);
    this.currentGroups.onNext(processed);
    // The test field is checked after grouping, so this reports whether a test unit was seen.
    this.testExists.onNext(this.test != null);
  }

  /**
   * Returns the index of the first method with the given name, or 0 when no method has that name.
   */
  private int getIndexForMethod(String methodName) {
    for (Method method : this.methods) {
      if (method.name.equals(methodName)) {
        return method.index;
      }
    }
    return 0;
  }

  /**
   * Returns true at most once per view model. The first call records that the check ran and
   * returns its result, and every later call returns false.
   */
  private boolean checkOnceForMissingMethods() {
    if (this.checkedOnceForMissingMethods) {
      return false;
    } else {
      this.checkedOnceForMissingMethods = true;
      return checkForMissingMethods();
    }
  }

  /**
   * Returns true as soon as one unit's method has no method of the same name, and returns false
   * for an empty unit list. For example, units A and B with methods [A]: A matches, B does not, so
   * the result is true.
   */
  private boolean checkForMissingMethods() {
    boolean failed = false;
    for (ContentUnit contentUnit : this.chapter.contentUnits) {
      failed = true;
      for (Method method : this.methods) {
        if (method.name.equals(contentUnit.method)) {
          failed = false;
          break;
        }
      }
      if (failed) {
        break;
      }
    }
    return failed;
  }

  /**
   * Only the first method with the given name is consulted. Its own contentUrl wins, then the URL
   * recorded for its asset id; otherwise the result is null, which normalizeContentUnits logs.
   */
  @Nullable
  private String getIconUrlForMethod(String methodName) {
    for (Method method : this.methods) {
      if (method.name.equals(methodName)) {
        if (method.contentUrl != null) {
          return method.contentUrl;
        }
        if (method.assetId != null && this.methodsIcons.containsKey(method.assetId)) {
          return this.methodsIcons.get(method.assetId);
        }
        break;
      }
    }
    return null;
  }

  private void populateProgress() {
    // Needs both a test and a user. A fetched score becomes the test progress percentage through
    // Scores.getPetrolMeterPercentage. Errors complete silently, so the progress shown stays
    // unchanged.
    if (this.test != null && this.user != null) {
      subscription(this.scoreObservable.fetch(this.user, this.test.id)
          .doOnSuccess(new Consumer<Score>() {
            @Override
            public void accept(final Score score) {
              ChapterViewModel.this.testProgress.onNext(Scores.getPetrolMeterPercentage(score.calculated));
            }
          })
          .onErrorComplete()
          .subscribe());
    }
  }

  private void sendCurrentUserLocation() {
    // Posts the chapter title for the user, and does nothing until initialize has set both the
    // user and the chapter.
    if (user != null && chapter != null) {
      subscription(currentPlaceObservable.postScreenIndex(user, 12, chapter.title).subscribe());
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void populateAssets() {
    // Icons are fetched one after another and stored in groupIcons keyed by method. A failed fetch
    // becomes empty, so one missing icon does not drop the others.
    List<Maybe<Bitmap>> contentUnitsGroupsIcons = new ArrayList<>();
    Map<String, Bitmap> groupIcons = new HashMap<>();
    for (ContentUnitGroup group : ChapterViewModel.this.contentUnitsGroups) {
      contentUnitsGroupsIcons.add(assetsObservable.fetchAsset(group.iconUrl)
          .onErrorResumeWith(Maybe.empty())
          .doOnSuccess(new Consumer<Bitmap>() {
            @Override
            public void accept(final Bitmap bitmap) {
              groupIcons.put(group.method, bitmap);
            }
          }));
    }

    // The success and error handlers do the same work: publish the collected icons, move to ready,
    // register the wifi callbacks, load test progress, and load the download state. So the screen
    // reaches ready whether or not the icons load.
    subscription(Maybe.concat(contentUnitsGroupsIcons).toList().subscribe(
        new Consumer<List<Bitmap>>() {
          @Override
          public void accept(final List<Bitmap> bitmaps) {
            ChapterViewModel.this.icons.onNext(groupIcons);
            ChapterViewModel.this.state.onNext("ready");
            ChapterViewModel.this.registerSpotWifiChangesCallbacks();
            ChapterViewModel.this.populateProgress();
            ChapterViewModel.this.populateCurrentlyDownloading();
          }
        },
        new Consumer<Throwable>() {
          @Override
          public void accept(final Throwable throwable) {
            ChapterViewModel.this.icons.onNext(groupIcons);
            ChapterViewModel.this.state.onNext("ready");
            ChapterViewModel.this.registerSpotWifiChangesCallbacks();
            ChapterViewModel.this.populateProgress();
            ChapterViewModel.this.populateCurrentlyDownloading();
          }
        }
    ));
  }

  private void populateCurrentlyDownloading() {
    // When a downloader is kept under the chapter key, the view reattaches to it. Otherwise the
    // stored offline status is looked up.
    if (downloadKeeper.exists(downloadKeeperKey)) {
      downloading((ChapterDownloader) downloadKeeper.get(downloadKeeperKey));
    } else {
      populateAvailableOffline();
    }
  }

  private void populateAvailableOffline() {
    // Skipped when the noDownloads runtime feature is on or the chapter has no units; in that case
    // downloaded is not emitted at all.
    if (!RuntimeFeatures.isEnabled(Feature.noDownloads) &&
    !this.chapter.contentUnits.isEmpty()) {
      subscription(this.chapterObservable.availableOffline(this.chapterId)
          .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean aBoolean) {
              ChapterViewModel.this.downloaded.onNext(aBoolean);
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) {
              // A failed lookup is reported as not downloaded.
              ChapterViewModel.this.downloaded.onNext(false);
            }
          }));
    }
  }

  private void logMissingMethodTextException(String method, int message, Chapter chapter) {
    // Reports a missing title string. messageId is the looked-up resource id, which is 0 or less
    // when this runs, and a null method is written as not set.
    this.crashlyticsManager.logException(
        new MissingMethodTextException(method),
        "method = " + ((method != null) ? method : "not set"),
        "messageId = " + message,
        "subject, chapter = " + chapter.subjectId + ", " + chapter.id,
        "message = resource wasn't found for this method, please add manually for next versions");
  }

  private void logMissingMethodUrlException(String method, Chapter chapter) {
    // Reports a method that has neither its own URL nor a recorded asset URL. A null method is
    // written as not set.
    this.crashlyticsManager.logException(
        new MissingMethodUrlException(method),
        "method = " + ((method != null) ? method : "not set"),
        "iconUrl = not set",
        "subject, chapter = " + chapter.subjectId + ", " + chapter.id,
        "message = url wasn't found for this method, please check");
  }

}
