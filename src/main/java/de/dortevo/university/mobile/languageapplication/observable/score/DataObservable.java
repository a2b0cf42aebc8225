/*
 * Wraps the score, score-log and monthly-total DAOs in RxJava Maybe sources; each one does its
 * database work inside a Callable on the IO scheduler only once subscribed. Current per-unit
 * scores are replaced by delete-then-insert, while score logs pile up as history. Log sums take,
 * per content unit, only the highest calculated value inside a date window. These sums feed daily,
 * weekly and monthly totals, a per-day map of a week, and a seven-entry monthly leaderboard built
 * around the user's merged monthly score. Whole-history log totals are folded into per-month rows,
 * which later serve as a floor when live logs are missing.
 */
package de.dortevo.university.mobile.languageapplication.observable.score;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MonthlyOfflineScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreLogDao;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

/**
 * Holds no state besides the three DAO references, so one instance can serve many subscriptions.
 * Every public method returns a cold Maybe: a null from its Callable makes the Maybe complete
 * empty, and an exception thrown inside arrives as onError.
 */
@SuppressWarnings("all")
public class DataObservable {
    /**
     * Current score per user and content unit; the write methods delete the existing row for the
     * pair before inserting.
     */
    private final ScoreDao scoreDao;
    /**
     * Score-log history that every sum, date query and monthly transfer reads.
     */
    private final ScoreLogDao scoreLogDao;
    /**
     * Per-user, per-language, per-month totals used for the leaderboard and merged with live log
     * sums.
     */
    private final MonthlyOfflineScoreDao monthlyOfflineScoreDao;

    /**
     * Takes the three DAOs directly, so callers can supply their own instances instead of the
     * application database's.
     */
    @SuppressWarnings("WeakerAccess")
    public DataObservable(
        final ScoreDao scoreDao,
        final ScoreLogDao scoreLogDao,
        final MonthlyOfflineScoreDao monthlyOfflineScoreDao
    ) {
        this.scoreDao = scoreDao;
        this.scoreLogDao = scoreLogDao;
        this.monthlyOfflineScoreDao = monthlyOfflineScoreDao;
    }

    /**
     * Delegates to the three-DAO constructor, passing the score, score-log and
     * monthly-offline-score DAOs taken from ApplicationDatabase.
     */
    public DataObservable() {
        this(
            Fi.get(ApplicationDatabase.class).scoreDao(),
            Fi.get(ApplicationDatabase.class).scoreLogDao(),
            Fi.get(ApplicationDatabase.class).monthlyOfflineScoreDao()
        );
    }

    /**
     * Emits all current score rows of the user. userId is only read at subscription, so a null
     * user surfaces as onError then, not at call time.
     */
    public Maybe<List<Score>> fetchAllScores(final User user) {
        return Maybe.fromCallable(
            new Callable<List<Score>>() {
                @Override
                public List<Score> call() {
                    return scoreDao.fetchAllScoresByUserId(user.userId);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Reads the user's log rows through scoreDao rather than scoreLogDao, and they come back as
     * ScoreLog entities.
     */
    public Maybe<List<ScoreLog>> fetchAllScoreLogs(final User user) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    return scoreDao.fetchAllScoreLogsByUserId(user.userId);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Looks up one score by user id and content unit. When the DAO returns null, the Maybe
     * completes without a value, and subscribers must treat that as "no score stored".
     */
    public Maybe<Score> fetch(final String userId, final long contentUnitId) {
        return Maybe.fromCallable(
            new Callable<Score>() {
                @Override
                public Score call() {
                    return scoreDao.fetchByUserIdAndContentUnitId(
                        userId,
                        contentUnitId
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Same lookup as the userId overload, with the id taken from the User.
     */
    public Maybe<Score> fetch(final User user, final long contentUnitId) {
        return Maybe.fromCallable(
            new Callable<Score>() {
                @Override
                public Score call() {
                    return scoreDao.fetchByUserIdAndContentUnitId(
                        user.userId,
                        contentUnitId
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Fetches the user's scores for several content units in a single DAO call rather than one
     * query per unit.
     */
    public Maybe<List<Score>> fetch(final User user, final List<Long> contentUnitIds) {
        return Maybe.fromCallable(
            new Callable<List<Score>>() {
                @Override
                public List<Score> call() {
                    return scoreDao.fetchByUserIdAndContentUnitIds(
                        user.userId,
                        contentUnitIds
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * The unique-score queries all go to scoreLogDao; the overloads below only narrow the rows,
     * first by a date window and then by language as well.
     */
    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    return scoreLogDao.fetchAllUniqueScoresByUserId(user.userId);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * from and to are passed through unchanged, so the DAO query decides whether each bound is
     * inclusive.
     */
    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user, final Date from, final Date to) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    return scoreLogDao.fetchAllUniqueScoresByUserIdAndDates(
                        user.userId,
                        from,
                        to
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user, final String language, final Date from, final Date to) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    return scoreLogDao.fetchAllUniqueScoresByUserIdLanguageAndDates(
                        user.userId,
                        language,
                        from,
                        to
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Returns only the dates of the user's unique scores within the window, not the log rows
     * themselves.
     */
    public Maybe<List<Date>> fetchAllUniqueScoreDates(final User user, final Date from, final Date to) {
        return Maybe.fromCallable(
            new Callable<List<Date>>() {
                @Override
                public List<Date> call() {
                    return scoreLogDao.fetchAllUniqueScoreDatesByUserIdAndDates(
                        user.userId,
                        from,
                        to
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the stored score for the score's user and content unit. The old row is deleted
     * first so the insert cannot collide with it, and the same Score instance is emitted back.
     */
    public Maybe<Score> store(final Score score) {
        return Maybe.fromCallable(
            new Callable<Score>() {
                @Override
                public Score call() {
                    scoreDao.deleteByUserIdAndContentUnitId(score.userId, score.contentUnitId);
                    scoreDao.store(score);
                    return score;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Same delete-then-insert replacement as store, but the insert goes through the DAO's
     * storeSafe method.
     */
    public Maybe<Score> storeSafe(final Score score) {
        return Maybe.fromCallable(
            new Callable<Score>() {
                @Override
                public Score call() {
                    scoreDao.deleteByUserIdAndContentUnitId(score.userId, score.contentUnitId);
                    scoreDao.storeSafe(score);
                    return score;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Replaces a batch of scores and emits the input list. Every deletion runs before any insert.
     */
    public Maybe<List<Score>> store(final List<Score> scores) {
        return Maybe.fromCallable(
            new Callable<List<Score>>() {
                @Override
                public List<Score> call() {
                    for (Score score : scores) {
                        scoreDao.deleteByUserIdAndContentUnitId(score.userId, score.contentUnitId);
                    }

                    // Inserts begin only after every old row is gone. If deletes and inserts
                    // alternated, a later entry for the same user and unit would delete the row
                    // the earlier entry had just inserted.
                    for (Score score : scores) {
                        scoreDao.storeSafe(score);
                    }
                    return scores;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Appends a single log entry with no duplicate check, unlike the list overload.
     */
    public Maybe<ScoreLog> log(final ScoreLog scoreLog) {
        return Maybe.fromCallable(
            new Callable<ScoreLog>() {
                @Override
                public ScoreLog call() {
                    scoreLogDao.store(scoreLog);
                    return scoreLog;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Appends a batch of logs, skipping each entry whose user, content unit and updatedAt the DAO
     * reports as already present. Entries are checked one by one after the earlier ones were
     * stored, so a repeat later in the same list is checked against its earlier copy too. The
     * whole input list is emitted, skipped entries included.
     */
    public Maybe<List<ScoreLog>> log(final List<ScoreLog> scoreLogs) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    for (ScoreLog scoreLog : scoreLogs) {
                        if (!scoreLogDao.checkIfAlreadyExists(
                                scoreLog.userId,
                                scoreLog.contentUnitId,
                                scoreLog.updatedAt
                            )
                        ) {
                            scoreLogDao.storeSafe(scoreLog);
                        }
                    }
                    return scoreLogs;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Sums the user's logs in one language over a Monday-to-Sunday week shifted by weekOffset
     * weeks from the current week; 0 is this week and -1 is last week.
     */
    public Maybe<Integer> scoreLogSum(
        final User user,
        final String language,
        final int weekOffset
    ) {
        return Maybe.fromCallable(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    // The week shift is expressed in days so it can be added to DAY_OF_MONTH, and
                    // Calendar rolls the month and year over when the result leaves the current
                    // month.
                    int offset = weekOffset * 7;
                    Calendar calendar = Calendar.getInstance();
                    Date from;
                    Date to;

                    // Monday is made the first day of the week before DAY_OF_WEEK is set, so the
                    // calendar lands on the Monday of the Monday-to-Sunday week that contains
                    // today.
                    calendar.setFirstDayOfWeek(Calendar.MONDAY);
                    calendar.set(calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Example: on a Wednesday with weekOffset -1, the calendar first moves back
                    // two days to Monday 00:00:00.000, then another 7 days, so from is the
                    // previous week's Monday midnight.
                    calendar.add(Calendar.DAY_OF_MONTH, offset);
                    from = calendar.getTime();
                    // Moving forward a full week and then back one millisecond makes to the last
                    // instant of that Sunday, 23:59:59.999, so the next Monday's midnight falls
                    // outside the window.
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    calendar.add(Calendar.MILLISECOND, -1);
                    to = calendar.getTime();

                    return getScoreLogSum(user, language, from, to);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Month window, where month uses Calendar's zero-based numbering (0 is January) and the
     * lenient default calendar rolls out-of-range values over. Here to is the first instant of the
     * next month, not one millisecond earlier as in the weekly variant, so the DAO's comparison
     * decides whether a log exactly at that midnight counts.
     */
    public Maybe<Integer> scoreLogSum(
        final User user,
        final String language,
        final int year,
        final int month
    ) {
        return Maybe.fromCallable(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    Calendar calendar = Calendar.getInstance();
                    Date from;
                    Date to;

                    calendar.set(calendar.YEAR, year);
                    calendar.set(calendar.MONTH, month);
                    calendar.set(calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    from = calendar.getTime();
                    // Adding one month from day 1 turns December into January of the following
                    // year, so to is always the start of the next month.
                    calendar.add(Calendar.MONTH, 1);
                    to = calendar.getTime();

                    return getScoreLogSum(user, language, from, to);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Single-day window: date is the day of the month, and to is the following midnight, reached
     * by adding a day so month and year ends roll over.
     */
    public Maybe<Integer> scoreLogSum(
        final User user,
        final String language,
        final int year,
        final int month,
        final int date
    ) {
        return Maybe.fromCallable(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    Calendar calendar = Calendar.getInstance();
                    Date from;
                    Date to;

                    calendar.set(calendar.YEAR, year);
                    calendar.set(calendar.MONTH, month);
                    calendar.set(calendar.DAY_OF_MONTH, date);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    from = calendar.getTime();
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    to = calendar.getTime();

                    return getScoreLogSum(user, language, from, to);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Sums an arbitrary caller-supplied window; only the computation moves onto the IO thread.
     */
    public Maybe<Integer> scoreLogSum(
        final User user,
        final String language,
        final Date from,
        final Date to
    ) {
        return Maybe.fromCallable(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return getScoreLogSum(
                        user,
                        language,
                        from,
                        to
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Builds seven daily sums for the week chosen by weekOffset, keyed by each day's midnight. The
     * week starts on the same Monday as in the weekly scoreLogSum.
     */
    public Maybe<Map<Date, Integer>> weeklySum(
        final User user,
        final String language,
        final int weekOffset
    ) {
        return Maybe.fromCallable(
            new Callable<Map<Date, Integer>>() {
                @Override
                public Map<Date, Integer> call() {
                    // A LinkedHashMap keeps insertion order, so iterating the result yields Monday
                    // through Sunday.
                    Map<Date, Integer> weeklySums = new LinkedHashMap<>();
                    int offset = weekOffset * 7;
                    Calendar calendar = Calendar.getInstance();
                    Date from;
                    Date to;

                    calendar.setFirstDayOfWeek(Calendar.MONDAY);
                    calendar.set(calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.DAY_OF_MONTH, offset);
                    // Each pass sets from to the day's midnight and to to 23:59:59.999 of that
                    // day, then runs one DAO query. The millisecond is added back afterwards so
                    // the calendar sits exactly on the next midnight; without that step every
                    // later day would start one more millisecond early.
                    for (int i = 0; i < 7; i++) {
                        from = calendar.getTime();
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MILLISECOND, -1);
                        to = calendar.getTime();
                        weeklySums.put(from, getScoreLogSum(user, language, from, to));
                        calendar.add(Calendar.MILLISECOND, 1);
                    }

                    return weeklySums;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Pairs a total with the per-day map of a week. The calendar here is built at call time, not
     * at subscription, from today shifted by weekOffset weeks without snapping to Monday. Its year
     * and month select the month window whose scoreLogSum becomes the total passed into
     * WeeklyScore.
     */
    public Maybe<WeeklyScore> weeklyScore(
        final User user,
        final String language,
        final int weekOffset
    ) {
        // Holds the first stage's sum, because the second flatMap only receives the daily map.
        // AtomicReference is a final, mutable holder the anonymous classes can capture, and the
        // stages run in sequence, so it is set before it is read.
        final AtomicReference<Integer> weekTotal = new AtomicReference<>();
        Calendar calendar = Calendar.getInstance();

        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7);

        return scoreLogSum(
            user,
            language,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH)
        ).flatMap(
            new Function<Integer, MaybeSource<Map<Date, Integer>>>() {
                @Override
                public MaybeSource<Map<Date, Integer>> apply(Integer integer) {
                    weekTotal.set(integer);
                    return weeklySum(user, language, weekOffset);
                }
            }
        ).flatMap(
            new Function<Map<Date, Integer>, MaybeSource<WeeklyScore>>() {
                @Override
                public MaybeSource<WeeklyScore> apply(Map<Date, Integer> dateIntegerMap) {
                    return Maybe.just(
                        new WeeklyScore(
                            weekTotal.get(),
                            dateIntegerMap
                        )
                    );
                }
            }
        );
    }

    /**
     * Builds a leaderboard of up to seven users for the month monthOffset months from the current
     * one, placed around the user's merged monthly score.
     */
    public Maybe<MonthlyScore> monthlyScore(final User user, final String language, final int monthOffset) {
        return Maybe.fromCallable(
            new Callable<MonthlyScore>() {
                @Override
                public MonthlyScore call() {
                    Calendar calendar = Calendar.getInstance();
                    int year;
                    int month;
                    MonthlyOfflineScore userMonthlyOfflineScore;
                    List<MonthlyScore.Record> records = new ArrayList<>();

                    calendar.setFirstDayOfWeek(Calendar.MONDAY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // monthOffset 0 is the current month and -1 the previous one. Crossing a year
                    // boundary changes the year, so year and month are read back only after the
                    // shift.
                    calendar.add(Calendar.MONTH, monthOffset);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);

                    userMonthlyOfflineScore = getUserMonthlyScore(
                        user,
                        language,
                        year,
                        month
                    );

                    // When the user has no score this month, the board is just the first seven
                    // stored rows for the language and month, in the DAO's order, with no sorting.
                    if (userMonthlyOfflineScore == null) {
                        addTo(
                            monthlyOfflineScoreDao.fetchFirstNByLanguageYearMonth(language, year, month, 7),
                            records
                        );
                    } else {
                        List<MonthlyOfflineScore> higherScores;
                        List<MonthlyOfflineScore> lowerScores;
                        List<MonthlyOfflineScore> lastResorts;
                        List<String> excludedUserIds;

                        // Up to two neighbours above and up to two below the user's score make up
                        // the user's neighbourhood.
                        higherScores = monthlyOfflineScoreDao.fetchNHigher(
                            language,
                            year,
                            month,
                            userMonthlyOfflineScore.score,
                            2
                        );
                        lowerScores = monthlyOfflineScoreDao.fetchNLower(
                            language,
                            year,
                            month,
                            userMonthlyOfflineScore.score,
                            2
                        );

                        // The neighbours and the user are excluded from the fill query, so it adds
                        // other users only.
                        excludedUserIds = new ArrayList<>();
                        excludedUserIds.addAll(extractUserIds(lowerScores));
                        excludedUserIds.addAll(extractUserIds(Collections.singletonList(userMonthlyOfflineScore)));
                        excludedUserIds.addAll(extractUserIds(higherScores));

                        // Fill count example: with 2 higher and 1 lower neighbour, 7 - 2 - 1 - 1 =
                        // 3 more rows are requested, bringing the board to seven when enough users
                        // exist.
                        lastResorts = monthlyOfflineScoreDao.fetchFirstNByLanguageYearMonthExceptUserIds(
                            language,
                            excludedUserIds,
                            year,
                            month,
                            7 - higherScores.size() - lowerScores.size() - 1
                        );

                        // Rows get position -1 here; real positions are assigned only after
                        // sorting and deduplication.
                        addTo(lowerScores, records);
                        addTo(Collections.singletonList(userMonthlyOfflineScore), records);
                        addTo(higherScores, records);
                        addTo(lastResorts, records);

                        // Sorting ascending by score and then reversing gives descending order.
                        // Collections.sort is stable, so the reverse also flips the relative order
                        // of equal scores.
                        Collections.sort(
                            records,
                            new Comparator<MonthlyScore.Record>() {
                                @Override
                                public int compare(final MonthlyScore.Record o1, final MonthlyScore.Record o2) {
                                    return Integer.compare(o1.score, o2.score);
                                }
                            }
                        );

                        Collections.reverse(records);
                    }

                    // distinct keeps the first row for each userId. If the user's merged row and a
                    // stored row for the same user both appear, the earlier one in the list
                    // survives. normalizePositions then numbers the rows from 0.
                    return new MonthlyScore(
                        normalizePositions(distinct(records), 7)
                    );
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Returns the user's merged monthly score for the month monthOffset months from now. When
     * neither a stored total nor logs exist, it returns a zero-score row for that month instead,
     * and that row is not persisted.
     */
    public Maybe<MonthlyOfflineScore> monthlyOfflineScore(final User user, final String language, final int monthOffset) {
        return Maybe.fromCallable(
            new Callable<MonthlyOfflineScore>() {
                @Override
                public MonthlyOfflineScore call() {
                    Calendar calendar = Calendar.getInstance();
                    int year;
                    int month;
                    MonthlyOfflineScore userMonthlyOfflineScore;

                    calendar.setFirstDayOfWeek(Calendar.MONDAY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.MONTH, monthOffset);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);

                    userMonthlyOfflineScore = getUserMonthlyScore(
                        user,
                        language,
                        year,
                        month
                    );

                    if (userMonthlyOfflineScore != null) {
                        return userMonthlyOfflineScore;
                    } else {
                        return new MonthlyOfflineScore(
                            user.userId,
                            language,
                            year,
                            month,
                            0
                        );
                    }
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits every stored monthly row for the language and month as it is, without merging in live
     * logs.
     */
    public Maybe<List<MonthlyOfflineScore>> monthlyOfflineScore(final String language, final int year, final int month) {
        return Maybe.fromCallable(
            new Callable<List<MonthlyOfflineScore>>() {
                @Override
                public List<MonthlyOfflineScore> call() {
                   return monthlyOfflineScoreDao.fetchAllByLanguageYearMonth(language, year, month);
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Stores the given monthly rows in one DAO call and emits the same list.
     */
    public Maybe<List<MonthlyOfflineScore>> storeMonthlyOfflineScore(final List<MonthlyOfflineScore> monthlyOfflineScores) {
        return Maybe.fromCallable(
            new Callable<List<MonthlyOfflineScore>>() {
                @Override
                public List<MonthlyOfflineScore> call() {
                   monthlyOfflineScoreDao.storeAll(monthlyOfflineScores);
                   return monthlyOfflineScores;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Rebuilds monthly totals from the user's whole log history, per language and calendar month.
     * A month's total is stored only when it beats the stored one, so this never lowers a stored
     * total. Emits true once every language is done; failures arrive as onError.
     */
    public Maybe<Boolean> transferScoreLogsToMonthlyOfflineScores(final User user) {
        return Maybe.fromCallable(
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // One calendar serves every log; setTime overwrites its time, so no state
                    // carries over between iterations.
                    Calendar calendar = Calendar.getInstance();
                    MonthlyOfflineScore monthlyOfflineScore;
                    String key;
                    int score;
                    int year;
                    int month;

                    // The outer loop runs once per language that has logs, so totals never mix
                    // languages.
                    for (String language : scoreLogDao.fetchDistinctLanguages(user.userId)) {
                        Map<String, List<ScoreLog>> allScoreLogs = new HashMap<>();

                        for (ScoreLog scoreLog : scoreLogDao.fetchAllByUserIdLanguage(user.userId, language)) {
                            calendar.setTime(scoreLog.updatedAt);
                            // The key is the year, a hyphen and the zero-based month, so a May log
                            // gives a key ending in "-4". It is split back into numbers below.
                            key = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH);

                            List<ScoreLog> scoreLogs;

                            if (allScoreLogs.containsKey(key)) {
                                scoreLogs = allScoreLogs.get(key);
                            } else {
                                scoreLogs = new ArrayList<>();
                            }

                            scoreLogs.add(scoreLog);

                            allScoreLogs.put(key, scoreLogs);
                        }

                        for (Map.Entry<String, List<ScoreLog>> monthEntry : allScoreLogs.entrySet()) {
                            // Splitting relies on the key holding exactly one hyphen, which holds
                            // for the positive years Calendar reports.
                            String[] k = monthEntry.getKey().split("-");
                            year = Integer.parseInt(k[0]);
                            month = Integer.parseInt(k[1]);
                            final List<ScoreLog> scoreLogs = monthEntry.getValue();

                            // Same rule as getScoreLogSum: only the highest calculated value per
                            // content unit counts, so repeated attempts on one unit are not added
                            // together.
                            Map<Long, Integer> calculated = new HashMap<>();
                            for (ScoreLog scoreLog : scoreLogs) {
                                if (calculated.containsKey(scoreLog.contentUnitId)) {
                                    if (calculated.get(scoreLog.contentUnitId) < scoreLog.calculated) {
                                        calculated.put(
                                            scoreLog.contentUnitId,
                                            scoreLog.calculated
                                        );
                                    }
                                } else {
                                    calculated.put(
                                        scoreLog.contentUnitId,
                                        scoreLog.calculated
                                    );
                                }
                            }

                            score = 0;
                            for (Map.Entry<Long, Integer> entry : calculated.entrySet()) {
                                score += entry.getValue();
                            }

                            monthlyOfflineScore = monthlyOfflineScoreDao.fetchForUserId(
                                user.userId,
                                language,
                                year,
                                month
                            );

                            // A stored total that is equal or higher is left alone; otherwise a
                            // new row with the month's total is stored.
                            if (monthlyOfflineScore == null || monthlyOfflineScore.score < score) {
                                monthlyOfflineScoreDao.store(
                                    new MonthlyOfflineScore(
                                        user.userId,
                                        language,
                                        year,
                                        month,
                                        score
                                    )
                                );
                            }
                        }
                    }

                    return true;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Merges incoming scores into the table. A unit with no stored score gets a new row, a stored
     * score is replaced only when the incoming value is higher, and equal or lower incoming values
     * are dropped. A failing insert is ignored and the loop continues. The input list is emitted,
     * not the resulting stored state.
     */
    public Maybe<List<Score>> importScores(final List<Score> scores) {
        return Maybe.fromCallable(
            new Callable<List<Score>>() {
                @Override
                public List<Score> call() {
                    Score alreadyFetchedScore;

                    for (Score score : scores) {
                        alreadyFetchedScore = scoreDao.fetchByUserIdAndContentUnitId(
                            score.userId,
                            score.contentUnitId
                        );
                        if (alreadyFetchedScore == null) {
                            try {
                                // Stores a new Score built from userId, contentUnitId, value and
                                // calculated rather than the incoming object itself.
                                scoreDao.store(
                                    new Score(
                                        score.userId,
                                        score.contentUnitId,
                                        score.value,
                                        score.calculated
                                    )
                                );
                            } catch (Exception e) {
                            }
                        } else {
                            if (alreadyFetchedScore.value < score.value) {
                                // The old row is removed before the insert, so two rows never
                                // exist for the same pair here.
                                scoreDao.delete(alreadyFetchedScore);
                                try {
                                    scoreDao.store(
                                        new Score(
                                            score.userId,
                                            score.contentUnitId,
                                            score.value,
                                            score.calculated
                                        )
                                    );
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    return scores;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Imports logs, treating a log as already present when user, content unit and value match,
     * whatever its updatedAt. Only unmatched logs are inserted, as copies that keep the original
     * updatedAt. A failing insert is ignored per entry, and the input list is emitted.
     */
    public Maybe<List<ScoreLog>> importScoreLogs(final List<ScoreLog> scoreLogs) {
        return Maybe.fromCallable(
            new Callable<List<ScoreLog>>() {
                @Override
                public List<ScoreLog> call() {
                    ScoreLog alreadyFetchedScoreLog;

                    for (ScoreLog scoreLog : scoreLogs) {
                        alreadyFetchedScoreLog = scoreLogDao.fetchByUserIdAndContentUnitIdAndValue(
                            scoreLog.userId,
                            scoreLog.contentUnitId,
                            scoreLog.value
                        );
                        if (alreadyFetchedScoreLog == null) {
                            try {
                                scoreLogDao.store(
                                    new ScoreLog(
                                        scoreLog.userId,
                                        scoreLog.contentUnitId,
                                        scoreLog.value,
                                        scoreLog.calculated,
                                        scoreLog.updatedAt
                                    )
                                );
                            } catch (Exception e) {
                            }
                        }
                    }
                    return scoreLogs;
                }
            }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Core window sum: fetches the user's logs in one language between from and to, keeps the
     * highest calculated value per content unit and adds those maxima. Example: logs (unit 5, 3),
     * (unit 5, 8) and (unit 9, 2) give {5: 8, 9: 2} and a sum of 10. An empty window gives 0. It
     * runs synchronously, so callers invoke it inside their Callables on the IO thread.
     */
    private int getScoreLogSum(
        final User user,
        final String language,
        final Date from,
        final Date to
    ) {
        int sum = 0;
        List<ScoreLog> scoreLogs;
        Map<Long, Integer> calculated = new HashMap<>();

        scoreLogs = scoreLogDao.fetchAllByUserIdLanguageAndDate(
            user.userId,
            language,
            from,
            to
        );

        for (ScoreLog scoreLog : scoreLogs) {
            if (calculated.containsKey(scoreLog.contentUnitId)) {
                if (calculated.get(scoreLog.contentUnitId) < scoreLog.calculated) {
                    calculated.put(
                        scoreLog.contentUnitId,
                        scoreLog.calculated
                    );
                }
            } else {
                calculated.put(
                    scoreLog.contentUnitId,
                    scoreLog.calculated
                );
            }
        }

        for (Map.Entry<Long, Integer> entry : calculated.entrySet()) {
            sum += entry.getValue();
        }

        return sum;
    }

    /**
     * Collects the userId of each row in list order, keeping duplicates.
     */
    private List<String> extractUserIds(final List<MonthlyOfflineScore> monthlyOfflineScores) {
        List<String> ids = new ArrayList<>();

        for (MonthlyOfflineScore monthlyOfflineScore : monthlyOfflineScores) {
            ids.add(monthlyOfflineScore.userId);
        }

        return ids;
    }

    /**
     * Appends one leaderboard record per row, with placeholder position -1, in input order.
     */
    private void addTo(final List<MonthlyOfflineScore> monthlyOfflineScores, final List<MonthlyScore.Record> records) {
        for (MonthlyOfflineScore monthlyOfflineScore : monthlyOfflineScores) {
            records.add(
                new MonthlyScore.Record(
                    monthlyOfflineScore.userId,
                    monthlyOfflineScore.score,
                    -1
                )
            );
        }
    }

    /**
     * Keeps the first record seen for each userId, drops later ones and preserves order; each
     * record is checked against all records kept so far.
     */
    private List<MonthlyScore.Record> distinct(final List<MonthlyScore.Record> records) {
        List<MonthlyScore.Record> newRecords = new ArrayList<>();

        for (MonthlyScore.Record record : records) {
            boolean found = false;
            for (MonthlyScore.Record newRecord : newRecords) {
                if (newRecord.userId.equals(record.userId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                newRecords.add(record);
            }
        }

        return newRecords;
    }

    /**
     * Copies each record with its list index as its position, so the first record, the highest
     * after sorting, gets 0.
     */
    private List<MonthlyScore.Record> normalizePositions(final List<MonthlyScore.Record> records, final int to) {
        List<MonthlyScore.Record> newRecords = new ArrayList<>();

        for (MonthlyScore.Record record : records) {
            newRecords.add(
                new MonthlyScore.Record(
                    record.userId,
                    record.score,
                    newRecords.size()
                )
            );
        }

        return newRecords;
    }

    /**
     * Merges the month's live log sum with the stored monthly row. With neither present it returns
     * null; with only one, that one; with both, a new row holding the larger score. Example:
     * stored 40 and live 55 give 55, while stored 40 and live 0 return the stored row object
     * itself. Nothing is persisted here.
     */
    private MonthlyOfflineScore getUserMonthlyScore(
        final User user,
        final String language,
        final int year,
        final int month
    ) {
        MonthlyOfflineScore monthlyOfflineScore;
        Calendar calendar = Calendar.getInstance();
        int score;
        Date from;
        Date to;

        // The month window matches the monthly scoreLogSum, from the first midnight of the month
        // to the first midnight of the next.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        from = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        to = calendar.getTime();
        score = getScoreLogSum(
            user,
            language,
            from,
            to
        );

        monthlyOfflineScore = monthlyOfflineScoreDao.fetchForUserId(
            user.userId,
            language,
            year,
            month
        );

        // A live sum of 0 counts as "no logs", so a stored row is preferred even when logs exist
        // whose maxima add up to zero.
        if (monthlyOfflineScore == null && score == 0) {
            return null;
        } else if (monthlyOfflineScore == null) {
            return new MonthlyOfflineScore(
                user.userId,
                language,
                year,
                month,
                score
            );
        } else if (score == 0) {
            return monthlyOfflineScore;
        } else {
            return new MonthlyOfflineScore(
                user.userId,
                language,
                year,
                month,
                Math.max(
                    monthlyOfflineScore.score,
                    score
                )
            );
        }
    }
}
