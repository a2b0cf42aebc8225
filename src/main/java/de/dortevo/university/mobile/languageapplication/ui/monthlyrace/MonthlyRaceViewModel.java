/*
 * Drives the monthly race screen. initialize runs one sequential Rx chain that loads the active
 * user, the avatar bitmap, the coin total, the active subject, race standings for this month and
 * last month, and the downloadable-type tiles. Each result goes out on its PublishSubject, and the
 * chain ends with a "ready" or "error" state. Steps store their results in fields that later steps
 * and helpers read, so the order of the chain matters. Race standings come from the server and
 * fall back to races computed locally from offline scores. downloadables(typeId) then turns a tile
 * tap into navigation, and for teachers a separate fire-and-forget subscription also loads offline
 * scores for every language.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.university.statistic.core.dto.RaceParameters;
import com.dortevo.university.statistic.core.dto.RaceResult;
import com.dortevo.university.statistic.core.dto.RaceResultEntry;
import com.dortevo.university.statistic.core.dto.RandomizationSeed;
import com.dortevo.university.statistic.core.monthly.race.RaceCalculator;
import com.google.common.util.concurrent.AtomicDouble;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectScorePair;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadabletypes.DownloadableTypesObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloadables.DownloadablesActivity;
import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid.DownloadableTypeViewData;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.qrcode.BitmapUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class MonthlyRaceViewModel extends BaseViewModel {
    /**
     * A weak reference does not keep the context reachable from this view model, so each use reads
     * it again with get().
     */
    private final WeakReference<Context> context;

    private final UserObservable userObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final ScoreObservable scoreObservable;
    private final SubjectObservable subjectObservable;
    private final DownloadableObservable downloadableObservable;
    private final DownloadableTypesObservable downloadableTypesObservable;
    private final AssetsObservable assetsObservable;
    private final CrashlyticsManager crashlyticsManager;
    private final TeacherManager teacherManager;
    private final AnalyticsEventManager analyticsEventManager;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final UserAvatarObservable userAvatarObservable;

    /**
     * All outputs are PublishSubjects, which emit only to observers subscribed at the moment of
     * emission and replay nothing, so the view has to subscribe before calling initialize or
     * downloadables. The state stream carries "loading", "ready", "error" and "navigate".
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<User> user;
    public final PublishSubject<List<RaceScore>> currentMonth;
    public final PublishSubject<List<RaceScore>> previousMonth;
    public final PublishSubject<String> downloadablesType;
    public final PublishSubject<List<DownloadableTypeViewData>> typeViewDataList;
    public final PublishSubject<Double> totalVirtualMoney;

    /**
     * Filled in by the initialize chain: currentUser at its first step, currentUserAvatar at its
     * second and userSubject at its fourth. grabForMonth, getTotalVirtualMoney,
     * checkUserHasScoredTests and fetchDownloadableTypes read these fields, so they only work
     * after the matching step has run.
     */
    private User currentUser;
    private Subject userSubject;
    private Bitmap currentUserAvatar;

    /**
     * downloadableTypes keeps the filtered types so downloadables can map a tapped id back to a
     * type name. downloadableTypeViewData is the tile list that the diploma tile may be appended
     * to.
     */
    private List<DownloadableType> downloadableTypes;
    private List<DownloadableTypeViewData> downloadableTypeViewData;

    public MonthlyRaceViewModel(
            Context context,
            UserObservable userObservable,
            UserAvatarComposerObservable userAvatarComposerObservable,
            ScoreObservable scoreObservable,
            SubjectObservable subjectObservable,
            DownloadableObservable downloadableObservable,
            DownloadableTypesObservable downloadableTypesObservable,
            AssetsObservable assetsObservable,
            TeacherManager teacherManager,
            CrashlyticsManager crashlyticsManager,
            AnalyticsEventManager analyticsEventManager,
            VirtualMoneyObservable virtualMoneyObservable,
            UserAvatarObservable userAvatarObservable
    ) {
        this.context = new WeakReference<>(context);

        this.userObservable = userObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.scoreObservable = scoreObservable;
        this.subjectObservable = subjectObservable;
        this.downloadableObservable = downloadableObservable;
        this.downloadableTypesObservable = downloadableTypesObservable;
        this.assetsObservable = assetsObservable;
        this.crashlyticsManager = crashlyticsManager;
        this.teacherManager = teacherManager;
        this.analyticsEventManager = analyticsEventManager;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.userAvatarObservable = userAvatarObservable;

        state = PublishSubject.create();
        next = PublishSubject.create();
        user = PublishSubject.create();
        currentMonth = PublishSubject.create();
        previousMonth = PublishSubject.create();
        downloadablesType = PublishSubject.create();
        typeViewDataList = PublishSubject.create();
        totalVirtualMoney = PublishSubject.create();
    }

    /**
     * Delegates to the full constructor, passing the Fi.get result for each dependency class, with
     * ApplicationContext as the context.
     */
    public MonthlyRaceViewModel() {
        this(
                Fi.get(ApplicationContext.class),
                Fi.get(UserObservable.class),
                Fi.get(UserAvatarComposerObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(DownloadableObservable.class),
                Fi.get(DownloadableTypesObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(TeacherManager.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(UserAvatarObservable.class)
        );
    }

    /**
     * The whole screen load is a single Maybe chain, so any error in any step skips to the error
     * handler. If a step completes empty, neither handler runs and the state stays "loading",
     * because Maybe.subscribe with two consumers ignores completion.
     */
    public void initialize() {
        state.onNext("loading");
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.MonthlyRacePageOpenEvent());
        subscription(
                userObservable.fetchActive()
                        .flatMap(fetchedUser -> {
                            currentUser = fetchedUser;
                            user.onNext(fetchedUser);

                            // The avatar falls back to the dolphin vector drawable both when the
                            // composer completes empty and when it errors, so this step always
                            // yields a bitmap. The default bitmap argument is built when the chain
                            // is assembled, even when it is not used.
                            return userAvatarComposerObservable.fetchBitmap(fetchedUser, "AVATAR")
                                    .defaultIfEmpty(BitmapUtil.INSTANCE.getBitmapFromVectorDrawable(context.get(), R.drawable.ic_dolphin, 0))
                                    .toMaybe()
                                    .onErrorResumeNext(
                                            err -> Maybe.just(BitmapUtil.INSTANCE.getBitmapFromVectorDrawable(
                                                    context.get(),
                                                    R.drawable.ic_dolphin,
                                                    0
                                            ))
                                    );
                        })
                        .flatMap(bitmap -> {
                            // currentUserAvatar has to be set before grabForMonth runs, because
                            // both race calculations draw the user with it.
                            currentUserAvatar = bitmap;

                            return getTotalVirtualMoney();
                        })
                        .flatMap(userCoins -> {
                            totalVirtualMoney.onNext(userCoins);

                            return subjectObservable.fetchActiveFor(currentUser);
                        })
                        .flatMap(subject -> {
                            // userSubject supplies the language for the race scores, the
                            // downloadables and the scored-tests check further down the chain.
                            userSubject = subject;

                            // Offset 0 selects the current month, and the next step asks for
                            // offset -1, the month before.
                            return grabForMonth(0);
                        })
                        .flatMap(raceScores -> {
                            currentMonth.onNext(raceScores);

                            return grabForMonth(-1);
                        })
                        .flatMap(raceScores -> {
                            // Starts the teacher-only offline precache as a separate subscription.
                            // This step does not wait for it, and its result never reaches this
                            // chain.
                            tryToPrecacheMonthlyOfflineScore();
                            previousMonth.onNext(raceScores);

                            return fetchDownloadableTypes();
                        })
                        .flatMap(downloadableTypes -> {
                            this.downloadableTypes = downloadableTypes;

                            // Types without an assetId get no image request. A failed asset lookup
                            // turns into an empty Maybe, so that type just drops out instead of
                            // failing the screen. concat runs the requests one after another, and
                            // toList on an empty list of sources gives an empty list.
                            List<Maybe<AbstractMap.SimpleEntry<Long, String>>> merge = new ArrayList<>();
                            for (DownloadableType type : downloadableTypes) {
                                if (type.assetId == null) {
                                    continue;
                                }

                                merge.add(
                                        assetsObservable.fetchAssetData(type.assetId)
                                                .onErrorResumeWith(Maybe.empty())
                                                .map(asset -> new AbstractMap.SimpleEntry<>(type.assetId, asset.contentUrl))
                                );
                            }

                            return Maybe.concat(merge).toList().toMaybe();
                        })
                        .flatMap(contentUrlList -> {
                            // Second stage: each content URL from the stage above is downloaded as
                            // a bitmap and keyed by its asset id. Here too a failed download is
                            // dropped rather than raised.
                            List<Maybe<AbstractMap.SimpleEntry<Long, Bitmap>>> merge = new ArrayList<>();
                            for (AbstractMap.SimpleEntry<Long, String> entry : contentUrlList) {
                                merge.add(
                                        assetsObservable.fetchAsset(entry.getValue())
                                                .onErrorResumeWith(Maybe.empty())
                                                .map(bitmap -> new AbstractMap.SimpleEntry<>(entry.getKey(), bitmap))
                                );
                            }

                            return Maybe.concat(merge).toList().toMaybe();

                        })
                        .map(bitmapList -> {
                            // Keyed by assetId. Types whose image was skipped or failed get null
                            // from bitmapMap.get later, so their tile has no bitmap.
                            Map<Long, Bitmap> bitmapMap = new HashMap<>();
                            for (AbstractMap.SimpleEntry<Long, Bitmap> entry : bitmapList) {
                                bitmapMap.put(entry.getKey(), entry.getValue());
                            }

                            return mapToDownloadableTypeViewData(downloadableTypes, bitmapMap);
                        })
                        .flatMap(list -> {
                            downloadableTypeViewData = list;

                            // The diploma tile depends on whether the user has any positive score
                            // in this subject's language.
                            return checkUserHasScoredTests(userSubject.language);
                        })
                        .flatMap(hasScored -> {
                            if (hasScored) {
                                // Appends to the ArrayList built by mapToDownloadableTypeViewData,
                                // so the diploma tile is always last.
                                downloadableTypeViewData.add(DownloadableTypeViewData.Companion.createDiplomaViewData(context.get()));
                            }

                            return Maybe.just(downloadableTypeViewData);
                        })
                        .subscribe(list -> {
                            typeViewDataList.onNext(list);
                            state.onNext("ready");
                        }, err -> {
                            // Any failure on the load path shows the same indefinite error message
                            // and moves the state to "error". Failures swallowed earlier (avatar,
                            // asset fetches, offline fallback success) never reach this handler.
                            messages.top.errorIndefinite.onNext(new ParameterizedMessage(R.string.teacher_screen_error));
                            state.onNext("error");
                        })
        );
    }

    /**
     * Fetches the subject/test pairs for the language and then the user's scores for every
     * non-null test id. Each pair is matched with its first score whose contentUnitId equals the
     * test id, and the result is true if at least one matched score has calculated > 0. For
     * example, pairs (A, test 5) and (B, no test) with a single score for test 5 whose calculated
     * is 0 give false. With calculated 2 they give true.
     */
    private Maybe<Boolean> checkUserHasScoredTests(String language) {
        // Carries the pairs from the first lambda into the second, which only receives the scores.
        AtomicReference<List<SubjectTestPair>> subjectTestPairsRef = new AtomicReference<>();

        return subjectObservable.fetchSubjectsTestIds(language)
                .flatMap(subjectTestPairs -> {
                    subjectTestPairsRef.set(subjectTestPairs);

                    List<Long> tests = new ArrayList<>();
                    for (SubjectTestPair pair : subjectTestPairs) {
                        if (pair.test != null) {
                            tests.add(pair.test);
                        }
                    }

                    return scoreObservable.fetch(currentUser, tests);
                })
                .map(scores -> {
                    List<SubjectScorePair> pairs = new ArrayList<>();
                    for (SubjectTestPair subjectTestPair : subjectTestPairsRef.get()) {
                        for (Score score : scores) {
                            if (subjectTestPair.test != null && subjectTestPair.test == score.contentUnitId) {
                                pairs.add(
                                        new SubjectScorePair(
                                                subjectTestPair.subject,
                                                score.calculated
                                        )
                                );
                                // Only the first matching score counts for a pair, so duplicate
                                // scores for one test cannot add extra pairs.
                                break;
                            }
                        }
                    }

                    return pairs;
                })
                .map(pairs -> pairs.stream().filter(p -> p.calculated > 0).count() > 0);
    }

    /**
     * Routes a tapped tile. The diploma id opens the diploma screen. Any other id is looked up in
     * downloadableTypes, which initialize sets, to find the type name for the downloadables
     * screen. An id with no matching type publishes nothing.
     */
    public void downloadables(Long typeId) {
        if (typeId == DownloadableTypeViewData.DIPLOMAS_ID) {
            // The activity class goes out before the "navigate" state, so it is already published
            // when the state changes.
            next.onNext(StudentDiplomasActivity.class);
            state.onNext("navigate");

            return;
        }

        String type = null;
        for (DownloadableType search : downloadableTypes) {
            if (search.id == typeId) {
                type = search.name;
                break;
            }
        }

        if (type != null) {
            // The target activity and the type name are both published before "navigate".
            next.onNext(DownloadablesActivity.class);
            downloadablesType.onNext(type);
            state.onNext("navigate");
        }
    }

    /**
     * Total coins are the sum of the prices of all purchased avatar items plus the current
     * virtual-money balance. For example, items priced 10 and 25 and a balance of 5 give 40.
     */
    private Maybe<Double> getTotalVirtualMoney() {
        // Holds the partial sum between the two flatMap lambdas, since a plain local double cannot
        // be reassigned inside a lambda.
        AtomicDouble totalUserCoins = new AtomicDouble(0);
        return userAvatarObservable.ensureOnlineUserAvatar(currentUser)
                .flatMap(avatar -> {
                    double sumOfPurchasedItems = 0;
                    for (AvatarOfflineBundleItem item : avatar.purchased) {
                        sumOfPurchasedItems += item.price;
                    }
                    totalUserCoins.set(sumOfPurchasedItems);

                    return virtualMoneyObservable.fetchVirtualMoney(currentUser);
                })
                .flatMap(virtualMoney -> {
                    totalUserCoins.set(totalUserCoins.get() + virtualMoney.value);

                    return Maybe.just(totalUserCoins.get());
                });
    }

    /**
     * previous is a month offset, 0 for the current month and -1 for the one before. The
     * server-calculated standings are tried first. On any error the race is rebuilt from the
     * offline scores of that month and the month before it, for example offsets -1 and -2 when
     * previous is -1.
     */
    private Maybe<List<RaceScore>> grabForMonth(int previous) {
        return scoreObservable.monthlyCalculatedScore(currentUser, userSubject.language, previous)
                .flatMap(monthlyCalculatedScore -> {
                    ImprovedRaceCalculator calc = new ImprovedRaceCalculator();
                    List<RaceScore> result = calc.calculate(
                            currentUser,
                            currentUserAvatar,
                            monthlyCalculatedScore
                    );

                    return Maybe.just(result);
                })
                .onErrorResumeNext(apiError -> {
                    // Keeps the offline score for month previous so the second lambda can use it
                    // next to the score for month previous - 1.
                    AtomicReference<MonthlyOfflineScore> currentMonthOfflineScoreRef = new AtomicReference<>();

                    return scoreObservable.monthlyOfflineScore(currentUser, userSubject.language, previous)
                            .flatMap(previousMonthOfflineScore -> {
                                currentMonthOfflineScoreRef.set(previousMonthOfflineScore);

                                return scoreObservable.monthlyOfflineScore(currentUser, userSubject.language, previous - 1);
                            })
                            .flatMap(prevPreviousMonthOfflineScore -> {
                                // The calendar is moved to Monday of the current week at midnight,
                                // and that Monday's day-of-month is the day passed to the first
                                // race. A fixed 30 is passed alongside it. The seed is built from
                                // the calendar's year and month.
                                RaceCalculator calc = new RaceCalculator();
                                Calendar cal = Calendar.getInstance();
                                cal.setFirstDayOfWeek(Calendar.MONDAY);
                                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                RandomizationSeed seed = new RandomizationSeed(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), (cal.get(Calendar.YEAR) % 12) + 1);
                                RaceParameters localPreviousMonth = new RaceParameters(
                                        currentMonthOfflineScoreRef.get().score,
                                        prevPreviousMonthOfflineScore.score,
                                        cal.get(Calendar.DAY_OF_MONTH),
                                        30,
                                        seed
                                );

                                // The second parameter set uses the same two scores, but the
                                // calendar is shifted by previous months. That gives a different
                                // day value and a different seed from the first set.
                                cal.add(Calendar.MONTH, previous);
                                RaceParameters localCurrentMonth = new RaceParameters(
                                        currentMonthOfflineScoreRef.get().score,
                                        prevPreviousMonthOfflineScore.score,
                                        cal.get(Calendar.DAY_OF_MONTH),
                                        30,
                                        new RandomizationSeed(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), (cal.get(Calendar.YEAR) % 12) + 1)
                                );

                                // Both races are run. The loop below takes each entry's name from
                                // the first result and the score at the same index from the second
                                // result, so entries are paired purely by position.
                                RaceResult currentMonthResult = calc.race(localPreviousMonth);
                                RaceResult previousMonthResult = calc.race(localCurrentMonth);
                                int counter = 0;
                                List<MonthlyCalculatedScore.Record> records = new ArrayList<>();
                                for (RaceResultEntry entry : currentMonthResult.getRace()) {
                                    String username = entry.getName();
                                    // An entry named with the user-name stub placeholder stands
                                    // for the current user and is replaced with their username.
                                    if (username.equals("{{{USER_NAME_STUB}}}")) {
                                        username = currentUser.username;
                                    }

                                    // The loop counter becomes the record's position, so records
                                    // keep the order of the first race's entries.
                                    records.add(
                                            new MonthlyCalculatedScore.Record(
                                                    username,
                                                    previousMonthResult.getRace().get(counter).getScore(),
                                                    counter
                                            )
                                    );
                                    counter++;
                                }

                                // The rebuilt records go through the same ImprovedRaceCalculator
                                // as the online path, so both paths give RaceScore lists in the
                                // same form.
                                MonthlyCalculatedScore monthlyCalculatedScore = new MonthlyCalculatedScore(records);
                                ImprovedRaceCalculator improvedCalc = new ImprovedRaceCalculator();
                                List<RaceScore> currentResult = improvedCalc.calculate(
                                        currentUser,
                                        currentUserAvatar,
                                        monthlyCalculatedScore
                                );

                                return Maybe.just(currentResult);
                            });
                });
    }

    /**
     * Teacher-only. Collects the distinct languages of all subjects and requests the offline
     * monthly scores for months 0 and -1 of each. Each request's error becomes an empty list, so
     * one failing language does not stop the others.
     */
    private void tryToPrecacheMonthlyOfflineScore() {
        if (!teacherManager.isTeacher(currentUser)) {
            return;
        }

        subscription(
                subjectObservable.fetchAll()
                        .flatMap(subjects -> {
                            // A list with contains keeps the first-seen order of the languages and
                            // skips duplicates, for example "en", "de", "en" becomes "en", "de".
                            List<String> languages = new ArrayList<>();
                            for (Subject subject : subjects) {
                                if (!languages.contains(subject.language)) {
                                    languages.add(subject.language);
                                }
                            }

                            return Maybe.just(languages);
                        })
                        .flatMap(languages -> {
                            List<Maybe<List<MonthlyOfflineScore>>> subscription = new ArrayList<>();
                            for (String language : languages) {
                                subscription.add(scoreObservable
                                        .monthlyOfflineScore(language, 0)
                                        .onErrorReturn(err -> new ArrayList<>())
                                );
                                subscription.add(scoreObservable
                                        .monthlyOfflineScore(language, -1)
                                        .onErrorReturn(err -> new ArrayList<>())
                                );
                            }

                            return Maybe.concat(subscription).toList().toMaybe();
                        })
                        .subscribe(monthlyOfflineScores -> {
                            // do nothing;
                            // just to precache
                        }, err -> {
                            // do nothing either;
                            // we just want to precache this information for offline use
                            // if failed - not important
                        })
        );
    }

    /**
     * Loads all downloadable types, indexes them by name, then loads the downloadables for the
     * subject's language with API priority. The returned types are those that have at least one
     * downloadable, each only once. The order comes from HashMap values, so it is unspecified.
     */
    private MaybeSource<List<DownloadableType>> fetchDownloadableTypes() {
        AtomicReference<Map<String, DownloadableType>> typeMapRef = new AtomicReference<>();
        // The flag decides which type source the deferred call uses. It starts false, so the first
        // attempt uses fetchAll.
        AtomicReference<Boolean> retryApiPriority = new AtomicReference<>(false);

        // defer makes the source choice happen again at each subscription, which is what lets the
        // retry below switch to fetchAllApiPriority.
        return Maybe.defer(() -> {
                    if (retryApiPriority.get()) {
                        return downloadableTypesObservable.fetchAllApiPriority();
                    }

                    return downloadableTypesObservable.fetchAll();
                })
                .flatMap(downloadableTypes -> {
                    Map<String, DownloadableType> typeMap = new HashMap<>();
                    for (DownloadableType type : downloadableTypes) {
                        typeMap.put(type.name, type);
                    }

                    typeMapRef.set(typeMap);

                    return downloadableObservable.fetchAllApiPriority(userSubject.language);
                })
                .<List<DownloadableType>>map(files -> {
                    Map<String, DownloadableType> typesDownloadedMap = new HashMap<>();
                    for (Downloadable file : files) {
                        // A downloadable whose type is missing from the loaded types on the first
                        // attempt sets the flag and throws, which forces one reload of the types
                        // with API priority. On the second attempt the flag is already set, so
                        // unknown types are skipped instead.
                        if (typeMapRef.get().get(file.type) == null && !retryApiPriority.get()) {
                            retryApiPriority.set(true);
                            throw new DownloadTypeSyncException();
                        }

                        if (typesDownloadedMap.get(file.type) == null && typeMapRef.get().get(file.type) != null) {
                            // keep each type only once
                            typesDownloadedMap.put(file.type, typeMapRef.get().get(file.type));
                        }
                    }

                    return new ArrayList<>(typesDownloadedMap.values());
                })
                .retry((retries, t) -> {
                    // RxJava counts retries from 1, so this resubscribes at most once, and only
                    // for the sync exception raised after the flag was set. For example, a missing
                    // type on the first pass gives one retry, and any second failure is passed on.
                    return t instanceof DownloadTypeSyncException && retryApiPriority.get() && retries.equals(1);
                });
    }

    /**
     * Builds one tile per type. The label is the string resource named "downloadables_type_" plus
     * the resource-safe type name. The image is the bitmap looked up by the type's assetId, or
     * null.
     */
    private List<DownloadableTypeViewData> mapToDownloadableTypeViewData(
            List<DownloadableType> downloadableTypes,
            Map<Long, Bitmap> bitmapMap
    ) {
        List<DownloadableTypeViewData> list = new ArrayList<>();
        Resources resources = context.get().getResources();
        Context appContext = context.get();
        for (DownloadableType type : downloadableTypes) {
            String name = de.dortevo.university.mobile.languageapplication.data.tools.Resources.toResourceSafeString(type.name);

            String messageKey = "downloadables_type_" + name;
            // getIdentifier returns 0 when no such string resource exists, which sends the type
            // into the fallback branch.
            int id = resources.getIdentifier(messageKey, "string", appContext.getPackageName());
            if (id <= 0) {
                // The fallback label is the resource-safe name with underscores turned into
                // spaces, for example "audio_books" becomes "audio books". The missing key is
                // reported each time this branch runs.
                String typeName = name.replace("_", " ");
                logMissingDownloadTypeException(userSubject, type, messageKey);

                list.add(new DownloadableTypeViewData(type.id, typeName, bitmapMap.get(type.assetId)));
            } else {
                list.add(new DownloadableTypeViewData(type.id, resources.getString(id), bitmapMap.get(type.assetId)));
            }
        }

        return list;
    }

    private void logMissingDownloadTypeException(
            Subject subject,
            DownloadableType downloadableType,
            String messageKey
    ) {
        // Both info strings tolerate null and print "not set" instead of dereferencing a null
        // subject or type.
        String subjectInfo = "subject = " + (subject != null ? subject.title + " " + subject.id : "not set");
        String downloadableTypeInfo = "downloadableType = " + (downloadableType != null ? downloadableType.id + " " + downloadableType.name : "not set");
        crashlyticsManager.logException(
                new MissingDownloadTypeException(downloadableType),
                subjectInfo,
                downloadableTypeInfo,
                "message = string resource wasn't found" +
                        " for this download type (" + messageKey + "), please add manually for next versions"
        );
    }

}
