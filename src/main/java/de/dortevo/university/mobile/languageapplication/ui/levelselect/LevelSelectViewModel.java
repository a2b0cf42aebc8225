/*
 * Drives the level-select screen. initialize loads the user, chooses the subject language,
 * publishes that language's local subjects sorted by index, and then compares them with the remote
 * list to flag a difference. Only after that does it load the active subject and per-subject score
 * colours. A second, independent stream turns the stored mountain-performance setting into a
 * background drawable chosen by device tier and tablet flag. The fields user, subjectLanguage and
 * currentSubjects are filled in along the initialize chain and read by the later steps and by
 * onResume, so initialize must run first for them to take effect. selectSubject stores a new
 * active subject for the user.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectScorePair;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.management.DeviceTier;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.OptimizationPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

public class LevelSelectViewModel extends BaseViewModel {
    /**
     * Emits "loading", "ready", "error", "complete" or "redirect" depending on which operation
     * ran.
     */
    public final PublishSubject<String> state = PublishSubject.create();

    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();
    public final PublishSubject<List<Subject>> subjects = PublishSubject.create();
    public final PublishSubject<List<LevelScoreData>> subjectScorePairs = PublishSubject.create();
    /**
     * Carries the active subject id, or -1 when looking it up fails.
     */
    public final PublishSubject<Long> selectedSubject = PublishSubject.create();
    /**
     * True when the remote subject list for the language differs from the local one in size or in
     * the ids it contains.
     */
    public final PublishSubject<Boolean> subjectsApiDiffer = PublishSubject.create();

    public final PublishSubject<Integer> backgroundResource = PublishSubject.create();
    /**
     * The stored performance value, or -100 for device models listed in remote config.
     */
    public final PublishSubject<Integer> mountainPerformance = PublishSubject.create();

    public final PublishSubject<DeviceTier.Tier> deviceTierType = PublishSubject.create();

    /**
     * Set during initialize, either from its argument or from the user's active subject; it stays
     * null until then.
     */
    private String subjectLanguage;
    /**
     * Stored by initialize whatever the outcome of the user fetch, so it can be null after an
     * empty result or an error.
     */
    private User user;

    /**
     * Read in chooseBackground to choose between tablet and phone drawables; initialize sets it
     * before the performance stream starts.
     */
    private Boolean isTablet;
    private final AnalyticsEventManager analyticsEventManager;

    private final DeviceTier deviceTier;

    private final UserObservable userObservable;
    private final UserSubjectObservable userSubjectObservable;
    private final SubjectObservable subjectObservable;
    private final ScoreObservable scoreObservable;
    private final OptimizationPreferenceManager optimizationPreferenceManager;
    private final CurrentPlaceObservable currentPlaceObservable;

    private final RemoteConfig remoteConfig;

    /**
     * The sorted local subjects for the current language, kept so the remote list can be compared
     * against them.
     */
    private List<Subject> currentSubjects;

    public LevelSelectViewModel(
        final UserObservable userObservable,
        final UserSubjectObservable userSubjectObservable,
        final SubjectObservable subjectObservable,
        final ScoreObservable scoreObservable,
        final OptimizationPreferenceManager optimizationPreferenceManager,
        final AnalyticsEventManager analyticsEventManager,
        final DeviceTier deviceTier,
        final RemoteConfig remoteConfig,
        final CurrentPlaceObservable currentPlaceObservable
    ) {
        this.userObservable = userObservable;
        this.remoteConfig = remoteConfig;
        this.userSubjectObservable = userSubjectObservable;
        this.subjectObservable = subjectObservable;
        this.scoreObservable = scoreObservable;
        this.optimizationPreferenceManager = optimizationPreferenceManager;
        this.analyticsEventManager = analyticsEventManager;
        this.deviceTier = deviceTier;
        this.currentPlaceObservable = currentPlaceObservable;
    }

    /**
     * Delegates to the main constructor, passing Fi.get's result for each dependency class.
     */
    public LevelSelectViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(UserSubjectObservable.class),
            Fi.get(SubjectObservable.class),
            Fi.get(ScoreObservable.class),
            Fi.get(OptimizationPreferenceManager.class),
            Fi.get(AnalyticsEventManager.class),
            Fi.get(DeviceTier.class),
            Fi.get(RemoteConfig.class),
            Fi.get(CurrentPlaceObservable.class)
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        sendCurrentUserLocation();
    }

    /**
     * A non-null language overrides the language of the user's active subject. Two independent
     * subscriptions start here, one for subjects and one for the background.
     */
    public void initialize(final String language, final Boolean isTablet) {
        this.isTablet = isTablet;
        state.onNext("loading");

        deviceTierType.onNext(deviceTier.getTier());

        subscription(
            userObservable
                .fetchActive()
                .doOnEvent(
                    new BiConsumer<User, Throwable>() {
                        @Override
                        public void accept(final User user, final Throwable throwable) {
                            // doOnEvent runs on success, empty and error alike, so user is
                            // overwritten even when no active user exists.
                            LevelSelectViewModel.this.user = user;
                        }
                    }
                )
                .flatMap(new Function<User, io.reactivex.rxjava3.core.MaybeSource<String>>() {
                    @Override
                    public io.reactivex.rxjava3.core.MaybeSource<String> apply(final User user) {
                        if (language != null) {
                            return Maybe.just(language);
                        } else {
                            return getSelectedLanguageObservable(user);
                        }
                    }
                })
                .doOnSuccess(
                    new Consumer<String>() {
                        @Override
                        public void accept(final String language) {
                            LevelSelectViewModel.this.subjectLanguage = language;
                        }
                    }
                )
                .flatMap(new Function<String, io.reactivex.rxjava3.core.MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(final String language) {
                        // The language argument is unused here; fetchAll returns subjects of every
                        // language, and the next step filters them.
                        return subjectObservable.fetchAll();
                    }
                })
                .flatMap(new Function<List<Subject>, io.reactivex.rxjava3.core.MaybeSource<List<Subject>>>() {
                    @Override
                    public io.reactivex.rxjava3.core.MaybeSource<List<Subject>> apply(final List<Subject> subjects) {
                        List<Maybe<Subject>> maybes = new ArrayList<>();
                        for (Subject subject : subjects) {
                            // Matching uses equals on subject.language, so a null subjectLanguage
                            // matches nothing and yields an empty list.
                            if (subject.language.equals(subjectLanguage)) {
                                maybes.add(subjectObservable.fetch(subject.id));
                            }
                        }

                        // concat subscribes to each fetch in turn and keeps their order. A fetch
                        // that completes empty is left out, and toList then gathers the rest,
                        // possibly into an empty list.
                        return Maybe.concat(maybes).toList().toMaybe();
                    }
                })
                .map(new Function<List<Subject>, List<Subject>>() {
                    @Override
                    public List<Subject> apply(final List<Subject> subjects) {
                        // Sorts by ascending index. Collections.sort is stable, so subjects with
                        // equal indices keep the order in which they were fetched.
                        Collections.sort(subjects, new Comparator<Subject>() {
                            @Override
                            public int compare(final Subject o1, final Subject o2) {
                                if (o1.index > o2.index) {
                                    return 1;
                                } else if (o1.index < o2.index) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        return subjects;
                    }
                })
                .flatMap(new Function<List<Subject>, io.reactivex.rxjava3.core.MaybeSource<List<Subject>>>() {
                    @Override
                    public io.reactivex.rxjava3.core.MaybeSource<List<Subject>> apply(final List<Subject> subjects) {
                        // The local list is published before the remote fetch starts, so the
                        // screen can show subjects without waiting for the network.
                        currentSubjects = subjects;
                        LevelSelectViewModel.this.subjects.onNext(subjects);
                        return subjectObservable.fetchAllRemote();
                    }
                })
                .defaultIfEmpty(new ArrayList<Subject>())
                .toMaybe()
                .flatMap(new Function<List<Subject>, io.reactivex.rxjava3.core.MaybeSource<Boolean>>() {
                    @Override
                    public io.reactivex.rxjava3.core.MaybeSource<Boolean> apply(final List<Subject> subjects) {
                        // Only remote subjects of the current language count. When that list is
                        // empty the comparisons below are skipped, so currentSubjects is not read
                        // even if the local steps never ran.
                        List<Subject> changedSubjects = new ArrayList<>();
                        for (Subject subject : subjects) {
                            if (subject.language.equals(subjectLanguage)) {
                                changedSubjects.add(subject);
                            }
                        }

                        // an empty remote list never counts as a difference
                        boolean differ = changedSubjects.size() != 0 && changedSubjects.size() != currentSubjects.size();
                        // With equal sizes, each local id must appear remotely and each remote id
                        // must appear locally. For example, local {1,2,3} against remote {1,2,4}
                        // stops at 3 with differ true.
                        if (!differ && changedSubjects.size() != 0) {
                            for (Subject currentSubject : currentSubjects) {
                                boolean found = false;
                                for (Subject changedSubject : changedSubjects) {
                                    if (currentSubject.id == changedSubject.id) {
                                        found = true;
                                        break;
                                    }
                                }
                                differ = !found;
                                if (differ) {
                                    break;
                                }
                            }

                            if (!differ) {
                                for (Subject changedSubject : changedSubjects) {
                                    boolean found = false;
                                    for (Subject currentSubject : currentSubjects) {
                                        if (currentSubject.id == changedSubject.id) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    differ = !found;
                                    if (differ) {
                                        break;
                                    }
                                }
                            }
                        }

                        return Maybe.just(differ);
                    }
                })
                .subscribe(
                    new Consumer<Boolean>() {
                        @Override
                        public void accept(final Boolean differ) {
                            // The follow-up loads start only here, after the subject chain has set
                            // user and subjectLanguage, which they both read.
                            subjectsApiDiffer.onNext(differ);

                            state.onNext("ready");

                            getSelectedLevel(user);
                            populateSubjectTestScores(subjectLanguage);

                            registerSpotWifiChangesCallbacks();
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            // Shows the download-failed text under the "message" key as an error
                            // with an action, then reports "error".
                            messages.top.errorWithAction.onNext(
                                new HashMap<String, ParameterizedMessage>() {{ put("message", new ParameterizedMessage(R.string.language_selection_subject_downloading_failed)); }}
                            );
                            state.onNext("error");
                        }
                    }
                )
        );

        subscription(
            optimizationPreferenceManager
                .mountainPerformance()
                .map(
                    new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(final Integer performance) {
                            // Listed models get -100, which matches no branch in chooseBackground,
                            // so the background resource becomes 0.
                            if (remoteConfig.noMountainDeviceModels().contains(Build.MODEL)) {
                                return -100;
                            } else {
                                return performance;
                            }
                        }
                    }
                )
                .subscribe(
                    new Consumer<Integer>() {
                        @Override
                        public void accept(final Integer performance) {
                            mountainPerformance.onNext(performance);
                            // The raw or overridden value is published first, and then the
                            // matching drawable.
                            chooseBackground(performance);
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            Timber.e(throwable);
                        }
                    }
                )
        );
    }

    /**
     * Queues the analytics event only once an active user has been found, then persists the
     * selection; success reports "complete", and failure logs the error and shows the generic
     * error message.
     */
    public void selectSubject(final long subjectId) {
        state.onNext("loading");

        subscription(
            userObservable
                .fetchActive()
                .flatMap(new Function<User, io.reactivex.rxjava3.core.MaybeSource<UserOnlineProfile>>() {
                    @Override
                    public io.reactivex.rxjava3.core.MaybeSource<UserOnlineProfile> apply(final User activeUser) {
                        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SelectLevelEvent(subjectId));
                        return userSubjectObservable.selectSubject(activeUser, subjectId);
                    }
                })
                .subscribe(
                    new Consumer<UserOnlineProfile>() {
                        @Override
                        public void accept(final UserOnlineProfile userOnlineProfile) {
                            state.onNext("complete");
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            Timber.e(throwable);
                            messages.top.error.onNext(new ParameterizedMessage(R.string.unexpected_error));
                            state.onNext("error");
                        }
                    }
                )
        );
    }

    public void clickOnEmptySubject() {
        // Only shows a warning; no state change or navigation follows.
        messages.top.warning.onNext(new ParameterizedMessage(R.string.level_select_missing_subject));
    }

    public void downloads() {
        // The target is emitted before "redirect" so observers already have it when the state
        // changes.
        next.onNext(DownloadsActivity.class);
        state.onNext("redirect");
    }

    /**
     * The tier decides which performance values pick a drawable; tablets get the detour
     * backgrounds and phones the scaled ones. For example, Mid tier at -1 on a phone gives
     * bg_level_select_mobile_scale_1, while High tier at -3 gives the same. Low tier accepts only
     * 0, Mid accepts 0 and -1, and any other tier accepts 0 to -3. Any value outside these leaves
     * index at 0, which is still emitted.
     */
    private void chooseBackground(final Integer performance) {
        int index = 0;
        if (deviceTier.getTier() == DeviceTier.Tier.Low) {
            if (performance.equals(0)) {
                index = isTablet ? R.drawable.background_level_select_detour_quarter : R.drawable.bg_level_select_mobile_scale_1;
            }
        } else if (deviceTier.getTier() == DeviceTier.Tier.Mid) {
            if (performance.equals(0)) {
                index = isTablet ? R.drawable.background_level_select_detour_half : R.drawable.bg_level_select_mobile_scale_1_5;
            } else if (performance.equals(-1)) {
                index = isTablet ? R.drawable.background_level_select_detour_quarter : R.drawable.bg_level_select_mobile_scale_1;
            }
        } else {
            if (performance.equals(0)) {
                index = isTablet ? R.drawable.background_level_select_detour : R.drawable.bg_level_select_mobile_scale_2;
            } else if (performance.equals(-1)) {
                index = isTablet ? R.drawable.background_level_select_detour_half : R.drawable.bg_level_select_mobile_scale_1_5;
            } else if (performance.equals(-2)) {
                index = isTablet ? R.drawable.background_level_select_detour_quarter : R.drawable.bg_level_select_mobile_scale_1;
            } else if (performance.equals(-3)) {
                index = isTablet ? R.drawable.background_level_select_detour_quarter : R.drawable.bg_level_select_mobile_scale_1;
            }
        }

        backgroundResource.onNext(index);
    }

    private void populateSubjectTestScores(final String language) {
        // The pairs are needed again in the later map stage; the reference carries them there
        // because an inner class cannot reassign a local variable.
        final AtomicReference<List<SubjectTestPair>> subjectTestPairsRef = new AtomicReference<>();
        subscription(subjectObservable
        .fetchSubjectsTestIds(language)
        .flatMap(new Function<List<SubjectTestPair>, MaybeSource<List<Score>>>() {
            @Override
            public MaybeSource<List<Score>> apply(final List<SubjectTestPair> subjectTestPairs) {
                subjectTestPairsRef.set(subjectTestPairs);
                List<Long> contentUnits = new ArrayList<>();
                // Pairs whose test is null have no score to look up and are skipped.
                for (SubjectTestPair tube : subjectTestPairs) {
                    if (tube.test != null) {
                        contentUnits.add(tube.test);
                    }
                }

                // Uses the user field that the subject chain stored before this method was called.
                return scoreObservable.fetch(user, contentUnits);
            }
        })
        .map(new Function<List<Score>, List<SubjectScorePair>>() {
            @Override
            public List<SubjectScorePair> apply(final List<Score> scores) {
                List<SubjectScorePair> scoreDataList = new ArrayList<>();

                // For each pair, only the first score whose contentUnitId equals its test id is
                // used; pairs without a matching score are left out.
                for (SubjectTestPair tube : subjectTestPairsRef.get()) {
                    for (Score score : scores) {
                        if (tube.test != null && tube.test.longValue() == score.contentUnitId) {
                            scoreDataList.add(new SubjectScorePair(tube.subject, score.calculated));
                            break;
                        }
                    }
                }

                return scoreDataList;
            }
        })
        .map(new Function<List<SubjectScorePair>, List<LevelScoreData>>() {
            @Override
            public List<LevelScoreData> apply(final List<SubjectScorePair> subjectScorePairs) {
                List<LevelScoreData> levelScoreDataList = new ArrayList<>();
                for (SubjectScorePair subjectScorePair : subjectScorePairs) {
                    // Each subject is paired with the colour Scores.getScoreColor returns for its
                    // calculated score.
                    levelScoreDataList.add(new LevelScoreData(subjectScorePair.subject, Scores.getScoreColor(subjectScorePair.calculated)));
                }

                return levelScoreDataList;
            }
        })
        .subscribe(
            new Consumer<List<LevelScoreData>>() {
                @Override
                public void accept(final List<LevelScoreData> scores) {
                    subjectScorePairs.onNext(scores);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) { }
            })
        );
    }

    /**
     * Emits the active subject's id, or -1 on error. If the lookup completes empty, nothing is
     * emitted.
     */
    private void getSelectedLevel(final User user) {
        subscription(subjectObservable
            .fetchActiveFor(user)
            .subscribe(
                new Consumer<Subject>() {
                    @Override
                    public void accept(final Subject subject) {
                        selectedSubject.onNext(subject.id);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        selectedSubject.onNext(-1L);
                    }
                }
            )
        );
    }

    /**
     * Maps the active subject to its language. If the user has none, this completes empty, so
     * initialize skips the subject steps and reaches the empty-list default.
     */
    private io.reactivex.rxjava3.core.MaybeSource<String> getSelectedLanguageObservable(final User user) {
        return subjectObservable
            .fetchActiveFor(user)
            .map(new Function<Subject, String>() {
                @Override
                public String apply(final Subject subject) {
                    return subject.language;
                }
            });
    }

    private void sendCurrentUserLocation() {
        // Both fields come from the initialize chain, so an early resume sends nothing. The post's
        // result is ignored because subscribe is given no handlers.
        if (user != null && subjectLanguage != null) {
            subscription(
                currentPlaceObservable
                    .postScreenIndex(user, 13, subjectLanguage)
                    .subscribe()
            );
        }
    }
}
