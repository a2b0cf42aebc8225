/*
 * Reads, stores and summarises learning scores by combining a remote API, reached through HAL link
 * templates, with a local data store, and returns each result as an RxJava Maybe. Every public
 * remote call first loads the ApiEndpoints from apiEndpointsObservable, fills one link template,
 * and hands the resulting string to apiObservable; results are then written back through
 * dataObservable. Current scores merge the API and local lists and keep the higher value for each
 * user and content unit. History requests are cut into day windows that the range checks accept,
 * and their logs are replayed so they can raise stored scores. Weekly and monthly statistics
 * prefer the API answer, fall back to local records, and turn a missing result into a dedicated
 * exception.
 */
package de.dortevo.university.mobile.languageapplication.observable.score;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLogs;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;
import de.dortevo.university.mobile.languageapplication.data.tools.Collections;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.EnsureContentUnitParentsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.FetchHistoryNotSupportedDataRangeException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.MonthlyCalculatedScoreUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.MonthlyOfflineScoreUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.MonthlyScoreUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.WeeklyScoreUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

/**
 * Holds only final collaborator references and a fixed window length, so calls share no mutable
 * state; every public method builds and returns a Maybe chain over the collaborators.
 */
public class ScoreObservable {
    /**
     * Remote side: receives filled endpoint strings and returns scores, score logs and statistics
     * from the server.
     */
    private final ApiObservable apiObservable;
    /**
     * Local side: reads, writes and logs scores, score logs and offline statistics; it serves both
     * as fallback and as the place where API results are written back.
     */
    private final DataObservable dataObservable;
    /**
     * Supplies the ApiEndpoints whose link templates every remote request fills in before calling
     * apiObservable.
     */
    private final ApiEndpointsObservable apiEndpointsObservable;
    /**
     * Used only by normalizeMonthlyScore to attach offline user information to records.
     */
    private final UserObservable userObservable;
    /**
     * Used only in the history replay, where the content units named by downloaded logs are
     * checked before the logs are stored.
     */
    private final EnsureContentUnitParentsObservable ensureContentUnitParentsObservable;

    /**
     * Window length in days, shared by both history splitting modes and by the single-window
     * history overload, which asks for this many days beyond its start.
     */
    private final int DAYS_INTERVAL = 30;

    public ScoreObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(UserObservable.class),
                Fi.get(EnsureContentUnitParentsObservable.class)
        );
    }

    /**
     * Takes all five collaborators explicitly; the no-argument constructor passes the values
     * returned by Fi.get for each class to this one.
     */
    public ScoreObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final ApiEndpointsObservable apiEndpointsObservable,
            final UserObservable userObservable,
            final EnsureContentUnitParentsObservable ensureContentUnitParentsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.userObservable = userObservable;
        this.ensureContentUnitParentsObservable = ensureContentUnitParentsObservable;
    }

    //region fetch scores
    public Maybe<Score> fetch(final User user, final long contentUnitId) {
        // Wraps the single id in a one-element list and takes the first element of the list
        // result.
        return fetch(user, Arrays.asList(contentUnitId))
                .flatMap(new Function<List<Score>, MaybeSource<Score>>() {
                    @Override
                    public MaybeSource<Score> apply(final List<Score> scores) {
                        return Maybe.just(scores.get(0));
                    }
                });
    }

    /**
     * Loads the endpoint catalogue, puts the content unit ids into the score link as one joined
     * parameter, and passes the filled link on to the private merge logic.
     */
    public Maybe<List<Score>> fetch(final User user, final List<Long> contentUnitIds) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final ApiEndpoints apiEndpoints) {
                        // The ids go into the template under "contentUnitIds" as one value
                        // produced by Collections.joinLongs, so the request asks for all units at
                        // once.
                        String apiEndpointScore = Hal.safe(apiEndpoints.score, new HashMap<String, Object>() {{
                            put("contentUnitIds", Collections.joinLongs(contentUnitIds));
                        }});
                        return fetch(apiEndpointScore, user, contentUnitIds);
                    }
                });
    }

    /**
     * Asks the API and the local store for the same scores, reconciles the answers, writes the
     * outcome locally, and falls back to zero-value placeholders when nothing is known.
     */
    private Maybe<List<Score>> fetch(
            final String apiEndpointScore,
            final User user,
            final List<Long> contentUnitIds
    ) {
        // Built eagerly, but concat subscribes to it only after the API Maybe has finished.
        Maybe<List<Score>> fromData = dataObservable.fetch(user, contentUnitIds);

        // Emits the API list first and the local list second; toList gathers zero, one or two
        // lists. An error from either source ends the chain with that error.
        return Maybe
                .concat(
                        apiObservable.fetch(apiEndpointScore, user),
                        fromData
                )
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<Score>>, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final List<List<Score>> lists) {
                        // Both sources completed empty, so one placeholder per requested id is
                        // returned and nothing is stored.
                        if (lists.size() == 0) {
                            return Maybe.just(emptyScores(user, contentUnitIds));
                        } else if (lists.size() == 1) {
                            if (lists.get(0).size() > 0) {
                                return dataObservable.store(lists.get(0));
                            } else {
                                return Maybe.just(emptyScores(user, contentUnitIds));
                            }
                        } else {
                            // Both sources answered, so matching entries are merged by keeping the
                            // higher value, and the union is stored.
                            List<Score> scoresOfApi = lists.get(0);
                            List<Score> scoresOfData = lists.get(1);
                            List<Score> scores = mergeScoreLists(scoresOfApi, scoresOfData);

                            if (scores.size() > 0) {
                                return dataObservable.store(scores);
                            } else {
                                return Maybe.just(emptyScores(user, contentUnitIds));
                            }
                        }
                    }
                });
    }
    //endregion

    //region local score
    public Maybe<Score> fetchLocalScore(final User user, final long contentUnitId) {
        // Reads only the local store; the placeholder default means the Maybe always yields a
        // score, with value taken from Score.empty when none is stored.
        return dataObservable
                .fetch(user, contentUnitId)
                .defaultIfEmpty(emptyScore(user, contentUnitId))
                .toMaybe();
    }

    /**
     * Local store only; whether an empty result completes empty or yields an empty list depends on
     * dataObservable.
     */
    public Maybe<List<Score>> fetchLocalScores(final User user) {
        return dataObservable
                .fetchAllScores(user);
    }
    //endregion

    //region score logs
    public Maybe<List<ScoreLog>> fetchLocalScoreLogs(final User user) {
        // Local store only; no API request is made.
        return dataObservable
                .fetchAllScoreLogs(user);
    }

    /**
     * Delegates to the local store for one user.
     */
    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user) {
        return dataObservable.fetchAllUniqueScores(user);
    }

    /**
     * Tags each user's logs with that user in a ScoreLogs. concat subscribes one user after
     * another, so the order follows the users list. A user whose Maybe completes empty is left
     * out, so the result can be shorter than users; an empty users list gives an empty list.
     */
    public Maybe<List<ScoreLogs>> fetchAllUniqueScores(final List<User> users) {
        List<Maybe<ScoreLogs>> maybes = new ArrayList<>();
        for (final User user : users) {
            maybes.add(
                    fetchAllUniqueScores(user)
                            .map(new Function<List<ScoreLog>, ScoreLogs>() {
                                @Override
                                public ScoreLogs apply(final List<ScoreLog> scoreLogs) {
                                    return new ScoreLogs(user, scoreLogs);
                                }
                            })
            );
        }

        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe();
    }

    /**
     * Same local lookup, limited to the given date range.
     */
    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user, final Date from, final Date to) {
        return dataObservable.fetchAllUniqueScores(user, from, to);
    }

    /**
     * Same local lookup, limited to one language code and a date range.
     */
    public Maybe<List<ScoreLog>> fetchAllUniqueScores(final User user, final String languageCode, final Date from, final Date to) {
        return dataObservable.fetchAllUniqueScores(user, languageCode, from, to);
    }

    /**
     * Per-user collection as in the list overload above, with the date range passed through to
     * each user.
     */
    public Maybe<List<ScoreLogs>> fetchAllUniqueScores(final List<User> users, final Date from, final Date to) {
        List<Maybe<ScoreLogs>> maybes = new ArrayList<>();
        for (final User user : users) {
            maybes.add(
                    fetchAllUniqueScores(user, from, to)
                            .map(new Function<List<ScoreLog>, ScoreLogs>() {
                                @Override
                                public ScoreLogs apply(final List<ScoreLog> scoreLogs) {
                                    return new ScoreLogs(user, scoreLogs);
                                }
                            })
            );
        }

        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe();
    }

    /**
     * Per-user collection as above, with language code and date range passed through to each user.
     */
    public Maybe<List<ScoreLogs>> fetchAllUniqueScores(final List<User> users, final String languageCode, final Date from, final Date to) {
        List<Maybe<ScoreLogs>> maybes = new ArrayList<>();
        for (final User user : users) {
            maybes.add(
                    fetchAllUniqueScores(user, languageCode, from, to)
                            .map(new Function<List<ScoreLog>, ScoreLogs>() {
                                @Override
                                public ScoreLogs apply(final List<ScoreLog> scoreLogs) {
                                    return new ScoreLogs(user, scoreLogs);
                                }
                            })
            );
        }

        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe();
    }

    /**
     * Delegates the date lookup for one user to the local store.
     */
    public Maybe<List<Date>> fetchAllUniqueScoreDates(final User user, final Date from, final Date to) {
        return dataObservable.fetchAllUniqueScoreDates(user, from, to);
    }

    /**
     * Flattens every user's dates into one list in user order. Dates that occur for several users
     * stay duplicated, and users whose Maybe completes empty add nothing.
     */
    public Maybe<List<Date>> fetchAllUniqueScoreDates(final List<User> users, final Date from, final Date to) {
        List<Maybe<List<Date>>> maybes = new ArrayList<>();
        for (User user : users) {
            maybes.add(fetchAllUniqueScoreDates(user, from, to));
        }

        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<Date>>, MaybeSource<List<Date>>>() {
                    @Override
                    public MaybeSource<List<Date>> apply(final List<List<Date>> lists) {
                        return Maybe.just(new ArrayList<Date>() {{
                            for (List<Date> list : lists) {
                                addAll(list);
                            }
                        }});
                    }
                });
    }
    //endregion

    //region score history
    public Maybe<List<Score>> fetchHistory(final User user, final Date from, final Date to, final User superUser, final boolean callBasedStrictMode) {
        // The flag only chooses how the range is cut into windows; both modes return one flat list
        // of scores raised by the downloaded logs.
        if (!callBasedStrictMode) {
            return fetchHistoryNonStrictMode(user, from, to, superUser);
        } else {
            return fetchHistoryStrictMode(user, from, to, superUser);
        }
    }

    /**
     * Splits the range into 30-day windows anchored at the number of whole days since "to". Each
     * window is fetched with the single-window overload. Example: "to" is 10 days ago and "from"
     * is 75 days ago. That gives toDaysAgo=10 and 65 / 30 = 2, so windows start at 10, 41 and 72
     * days ago and cover up to 102 days ago.
     */
    private Maybe<List<Score>> fetchHistoryNonStrictMode(final User user, final Date from, final Date to, final User superUser) {
        // Taken once so that every distance below is measured from the same instant.
        Date now = new Date();

        long timeDiffToAssessNow = now.getTime() - to.getTime();
        int toDaysAgo = -1;
        int intervals = -1;
        // "to" lies in the past, so the windows start toDaysAgo whole days back and their count
        // follows the length of the from-to span.
        if (timeDiffToAssessNow > 0) {
            // DAYS.convert truncates, so 10 days and 20 hours become 10.
            toDaysAgo = (int) TimeUnit.DAYS.convert(timeDiffToAssessNow, TimeUnit.MILLISECONDS);
            long timeDiffToKnowRange = to.getTime() - from.getTime();
            if (timeDiffToKnowRange > 0) {
                // Integer division gives the number of windows beyond the first, because the loop
                // below runs inclusively: a span of 65 days gives 2, which means 3 windows.
                intervals = (int) TimeUnit.DAYS.convert(timeDiffToKnowRange, TimeUnit.MILLISECONDS) / DAYS_INTERVAL;
            }
        } else {
            // "to" is now or in the future, so the windows start today and their count follows the
            // distance from "from" to now; from 40 days ago gives 40 / 30 = 1, so windows start 0
            // and 31 days back.
            long timeDiffToKnowRange = now.getTime() - from.getTime();
            if (timeDiffToKnowRange > 0) {
                toDaysAgo = 0;
                intervals = (int) TimeUnit.DAYS.convert(timeDiffToKnowRange, TimeUnit.MILLISECONDS) / DAYS_INTERVAL;
            }
        }

        // A value of -1 remains when "from" is not before "to", or not before now in the second
        // branch; then no request is made and an empty list is returned.
        if (toDaysAgo != -1 && intervals != -1) {
            List<Maybe<List<Score>>> maybes = new ArrayList<>();
            for (int i = 0; i <= intervals; i++) {
                // Starts step by 31 because the single-window overload covers its start day
                // through 30 days further back. A failing window becomes an empty list, so the
                // remaining windows still contribute.
                Maybe<List<Score>> maybe = fetchHistory(user.userId, i * (DAYS_INTERVAL + 1) + toDaysAgo, superUser)
                        .onErrorReturnItem(new ArrayList<Score>());
                maybes.add(maybe);
            }

            // Windows are subscribed one after another and their scores are appended in window
            // order.
            return Maybe
                    .concat(maybes)
                    .toList()
                    .toMaybe()
                    .flatMap(new Function<List<List<Score>>, MaybeSource<List<Score>>>() {
                        @Override
                        public MaybeSource<List<Score>> apply(final List<List<Score>> lists) {
                            return Maybe.just(new ArrayList<Score>() {{
                                for (List<Score> list : lists) {
                                    addAll(list);
                                }
                            }});
                        }
                    });
        }

        return Maybe.just(new ArrayList<Score>());
    }

    /**
     * Walks forward from the calendar day of "from" to "to" in steps of at most 30 days and turns
     * each step into a days-ago pair for the range overload. Example: "from" is 60 days ago and
     * "to" is now. The windows are 60 to 30 days ago, then 29 to 0 days ago, and each difference
     * stays within the allowed 30.
     */
    private Maybe<List<Score>> fetchHistoryStrictMode(final User user, final Date from, final Date to, final User superUser) {
        List<Maybe<List<Score>>> maybes = new ArrayList<>();
        Date fromIntAgo;
        // Both ends start at local midnight of "from"; adding zero days only truncates the time.
        Date toIntAgo = fromIntAgo = addDays(from, 0);
        // When "from" is not before "to", the loop never runs and the result is an empty list.
        while (fromIntAgo.before(to)) {
            // Moving the end 30 days past the previous end, which is a day before the current
            // start after the first pass, keeps fromDays - toDays at 30 or less.
            toIntAgo = addDays(toIntAgo, DAYS_INTERVAL);

            // The last window is clipped to "to", which keeps its time of day; the next start then
            // lands on the midnight after "to" and ends the loop.
            if (toIntAgo.after(to)) {
                toIntAgo = to;
            }

            int fromDays = daysAgo(fromIntAgo);
            int toDays = daysAgo(toIntAgo);
            Maybe<List<Score>> maybe = fetchHistory(
                    user.userId,
                    fromDays,
                    toDays,
                    superUser
            ).onErrorReturnItem(new ArrayList<Score>());
            maybes.add(maybe);

            // The next window starts on the day after this one ends, so no day is requested twice.
            fromIntAgo = addDays(toIntAgo, 1);
        }

        // Failed windows were already replaced by empty lists, so this always yields one list with
        // all window results in chronological order.
        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<Score>>, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final List<List<Score>> lists) {
                        return Maybe.just(new ArrayList<Score>() {{
                            for (List<Score> list : lists) {
                                addAll(list);
                            }
                        }});
                    }
                });
    }

    // as the api defines days ago (depending on current day) the date midnight and 23:59:59.999 is assumed
    private int daysAgo(final Date dateInPast) {
        // Counts calendar days between the date and today. The date is moved to its local midnight
        // and today to its last millisecond, so any moment today gives 0 and any moment yesterday
        // gives 1.
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.setTime(dateInPast);
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);
        calendarFrom.set(Calendar.MILLISECOND, 0);

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.set(Calendar.HOUR_OF_DAY, 23);
        calendarNow.set(Calendar.MINUTE, 59);
        calendarNow.set(Calendar.SECOND, 59);
        calendarNow.set(Calendar.MILLISECOND, 999);
        // Adding each side's zone and DST offset measures local wall-clock time, so a DST switch
        // between the two dates does not shift the count by an hour across a day boundary.
        long timeDiff = calendarNow.getTimeInMillis() - calendarFrom.getTimeInMillis()
                + calendarNow.get(Calendar.ZONE_OFFSET) + calendarNow.get(Calendar.DST_OFFSET)
                - calendarFrom.get(Calendar.ZONE_OFFSET) - calendarFrom.get(Calendar.DST_OFFSET);

        // Example: a date three days back gives 3 days plus 86,399,999 ms, which floors to 3.
        return (int) Math.floor(timeDiff / 86400000D);
    }

    /**
     * Adds calendar days, so month and year rollover come from Calendar, and then truncates to
     * local midnight. With days = 0 it only truncates.
     */
    private Date addDays(final Date date, final int days) {
        Calendar dateXint = Calendar.getInstance();
        dateXint.setTime(date);
        dateXint.add(Calendar.DATE, days);
        dateXint.set(Calendar.HOUR_OF_DAY, 0);
        dateXint.set(Calendar.MINUTE, 0);
        dateXint.set(Calendar.SECOND, 0);
        dateXint.set(Calendar.MILLISECOND, 0);

        return dateXint.getTime();
    }

    /**
     * Runs each user's history one after another. Every per-user history yields a list even when
     * its windows fail, so the outer list has one entry per user in the same order.
     */
    public Maybe<List<List<Score>>> fetchHistory(final List<User> users, final Date from, Date to, final User superUser, final boolean callBasedStrictMode) {
        List<Maybe<List<Score>>> maybes = new ArrayList<>();

        for (User user : users) {
            maybes.add(
                    fetchHistory(user, from, to, superUser, callBasedStrictMode)
            );
        }

        return Maybe
                .concat(maybes)
                .toList()
                .toMaybe();
    }

    /**
     * Fetches history between two day offsets counted back from today. Offsets are normalised and
     * checked before any request, and a bad range is reported as
     * FetchHistoryNotSupportedDataRangeException.
     */
    public Maybe<List<Score>> fetchHistory(final String userId, final int historyFromDaysAgo, final int historyToDaysAgo, final User superUser) {
        // A negative end together with a start of 0 is read as "yesterday through today": (0, -1)
        // becomes (1, 0).
        final int fromDaysAgo = historyFromDaysAgo == 0 && historyToDaysAgo < 0 ? 1 : historyFromDaysAgo;
        // Any other negative end with a positive start is clamped to today: (5, -3) becomes (5,
        // 0).
        final int toDaysAgo = fromDaysAgo > 0 && historyToDaysAgo < 0 ? 0 : historyToDaysAgo;

        // Allowed after normalisation: start from 0 to 360, end at most 359, and start minus end
        // from 0 to 30. For example, (45, 10) spans 35 days and is rejected.
        if (fromDaysAgo < 0) {
            return Maybe.error(new FetchHistoryNotSupportedDataRangeException());
        } else if (fromDaysAgo > 360 || toDaysAgo > 359) {
            return Maybe.error(new FetchHistoryNotSupportedDataRangeException());
        } else if (fromDaysAgo - toDaysAgo > 30 || fromDaysAgo - toDaysAgo < 0) {
            return Maybe.error(new FetchHistoryNotSupportedDataRangeException());
        }

        // The normalised offsets and the user id fill the history link before the shared replay
        // logic runs.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointScoreHistory = Hal.safe(apiEndpoints.scoreHistory, new HashMap<String, Object>() {{
                            put("toDaysAgo", toDaysAgo);
                            put("fromDaysAgo", fromDaysAgo);
                            put("userId", userId);
                        }});

                        return fetchHistory(apiEndpointScoreHistory, userId, superUser);
                    }
                });
    }

    /**
     * Requests the 31 calendar days starting historyDaysAgo back: the link's "toDaysAgo" receives
     * historyDaysAgo and its "fromDaysAgo" receives historyDaysAgo + 30. Unlike the range
     * overload, no bounds are checked here.
     */
    public Maybe<List<Score>> fetchHistory(final String userId, final int historyDaysAgo, final User superUser) {
        final int fromDaysAgo = historyDaysAgo;
        final int toDaysAgo = historyDaysAgo + DAYS_INTERVAL;

        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointScoreHistory = Hal.safe(apiEndpoints.scoreHistory, new HashMap<String, Object>() {{
                            put("toDaysAgo", fromDaysAgo);
                            put("fromDaysAgo", toDaysAgo);
                            put("userId", userId);
                        }});

                        return fetchHistory(apiEndpointScoreHistory, userId, superUser);
                    }
                });
    }

    /**
     * Downloads score logs, checks their content units, stores the logs locally, and then raises
     * each stored score that a log exceeds. Yields one score per stored log, in log order.
     */
    private Maybe<List<Score>> fetchHistory(final String apiEndpointScoreHistory, final String userId, final User superUser) {
        return apiObservable
                .fetchHistory(apiEndpointScoreHistory, userId, superUser)
                .flatMap(new Function<List<ScoreLog>, MaybeSource<List<ScoreLog>>>() {
                    @Override
                    public MaybeSource<List<ScoreLog>> apply(final List<ScoreLog> scoreLogs) {
                        // One id per log, so a unit named by several logs appears several times.
                        List<Long> contentUnitIds = new ArrayList<>();
                        for (ScoreLog scoreLog : scoreLogs) {
                            contentUnitIds.add(scoreLog.contentUnitId);
                        }

                        // The Boolean emitted by check is not used, only the fact that it emitted.
                        // If check completes empty, no logs are stored and the whole call
                        // completes empty.
                        return ensureContentUnitParentsObservable
                                .check(contentUnitIds)
                                .flatMap(new Function<Boolean, MaybeSource<List<ScoreLog>>>() {
                                    @Override
                                    public MaybeSource<List<ScoreLog>> apply(final Boolean aBoolean) {
                                        return dataObservable.log(scoreLogs);
                                    }
                                });
                    }
                })
                .flatMap(new Function<List<ScoreLog>, MaybeSource<List<Score>>>() {
                    @Override
                    public MaybeSource<List<Score>> apply(final List<ScoreLog> scoreLogs) {
                        // For each log, the stored score, or a placeholder from Score.empty, is
                        // compared with the log value; only a strictly higher log value is
                        // written. For example, stored 0.4 and log 0.7 stores 0.7, while stored
                        // 0.7 and log 0.7 keeps the stored score.
                        List<Maybe<Score>> maybes = new ArrayList<>();
                        for (final ScoreLog scoreLog : scoreLogs) {
                            Maybe<Score> maybe = dataObservable
                                    .fetch(
                                            scoreLog.userId,
                                            scoreLog.contentUnitId
                                    )
                                    .defaultIfEmpty(emptyScore(scoreLog.userId, scoreLog.contentUnitId))
                                    .toMaybe()
                                    .flatMap(new Function<Score, MaybeSource<Score>>() {
                                        @Override
                                        public MaybeSource<Score> apply(final Score score) {
                                            if (score.value < scoreLog.value) {
                                                return dataObservable.storeSafe(new Score(scoreLog.userId, scoreLog.contentUnitId, scoreLog.value, scoreLog.calculated));
                                            } else {
                                                return Maybe.just(score);
                                            }
                                        }
                                    });

                            maybes.add(maybe);
                        }

                        // Runs the per-log lookups in sequence and collects them into one list in
                        // log order.
                        return Maybe
                                .concat(maybes)
                                .toList()
                                .toMaybe();
                    }
                });
    }
    //endregion

    //region store scores & logs
    public Maybe<Score> store(final User user, final long contentUnitId, final double value, final int calculated) {
        // Keeps the best score per user and content unit. The stored score, or a placeholder, is
        // replaced only when the new value is strictly higher. For example, 0.5 over stored 0.3 is
        // stored, while 0.3 over stored 0.5 returns the existing 0.5 score unchanged.
        return dataObservable
                .fetch(user, contentUnitId)
                .defaultIfEmpty(emptyScore(user, contentUnitId))
                .toMaybe()
                .flatMap(new Function<Score, MaybeSource<Score>>() {
                    @Override
                    public MaybeSource<Score> apply(final Score score) {
                        if (score.value < value) {
                            // The replacement takes its calculated flag from the arguments, not
                            // from the stored score.
                            Score copyScore = new Score(user.userId, contentUnitId, value, calculated);
                            return dataObservable.store(copyScore);
                        } else {
                            return Maybe.just(score);
                        }
                    }
                });
    }

    /**
     * Every call appends a new log stamped with the current time, whatever the stored score is, so
     * logs keep each attempt while store keeps only the maximum.
     */
    public Maybe<ScoreLog> log(final User user, final long contentUnitId, final double value, final int calculated) {
        return dataObservable.log(new ScoreLog(user.userId, contentUnitId, value, calculated, new Date()));
    }
    //endregion

    //region score statistics (weekly)
    public Maybe<WeeklyScore> weeklyScore(final User user, final String languageCode, final int weeksAgo) {
        // Fills the weekly statistics link with the language code and week offset, then prefers
        // the API result over the local one.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<WeeklyScore>>() {
                    @Override
                    public MaybeSource<WeeklyScore> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointWeeklyScore = Hal.safe(apiEndpoints.weeklyStatistics, new HashMap<String, Object>() {{
                            put("languageCode", languageCode);
                            put("weekOffset", weeksAgo);
                        }});
                        return weeklyScore(apiEndpointWeeklyScore, user, languageCode, weeksAgo);
                    }
                });
    }

    private Maybe<WeeklyScore> weeklyScore(final String apiEndpointWeeklyScore, final User user, final String languageCode, final int weeksAgo) {
        // Built eagerly, but concat subscribes to the local Maybe only if the API Maybe completes
        // empty.
        Maybe<WeeklyScore> weeklyScoreData = dataObservable.weeklyScore(user, languageCode, weeksAgo);
        Maybe<WeeklyScore> weeklyScoreApi = apiObservable.weeklyScore(apiEndpointWeeklyScore, user, weeksAgo);

        // firstElement keeps the first value, so an API answer always wins over local data. An API
        // error ends the chain without trying the local store.
        return Maybe
                .concat(weeklyScoreApi, weeklyScoreData)
                .firstElement()
                .doOnEvent(new BiConsumer<WeeklyScore, Throwable>() {
                    @Override
                    public void accept(final WeeklyScore weeklyScore, final Throwable throwable) throws WeeklyScoreUndefinedException {
                        // After an empty completion the value is null, so throwing here turns "no
                        // weekly score from either source" into an error.
                        if (weeklyScore == null) {
                            throw new WeeklyScoreUndefinedException();
                        }
                    }
                });
    }

    /**
     * Reads only the local store; an empty result likewise becomes WeeklyScoreUndefinedException.
     */
    public Maybe<WeeklyScore> localWeeklyScore(final User user, final String languageCode, final int weeksAgo) {
        return dataObservable
                .weeklyScore(user, languageCode, weeksAgo)
                .doOnEvent(new BiConsumer<WeeklyScore, Throwable>() {
                    @Override
                    public void accept(final WeeklyScore weeklyScore, final Throwable throwable) throws WeeklyScoreUndefinedException {
                        if (weeklyScore == null) {
                            throw new WeeklyScoreUndefinedException();
                        }
                    }
                });
    }
    //endregion

    //region score statistics (monthly)
    public Maybe<MonthlyScore> monthlyScore(final User user, final String languageCode, final int monthOffset) {
        // Fills the monthly statistics link with the language code and month offset, then prefers
        // the API result over local data.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<MonthlyScore>>() {
                    @Override
                    public MaybeSource<MonthlyScore> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointMonthlyScore = Hal.safe(apiEndpoints.monthlyStatistics, new HashMap<String, Object>() {{
                            put("languageCode", languageCode);
                            put("monthOffset", monthOffset);
                        }});
                        return monthlyScore(apiEndpointMonthlyScore, user, languageCode, monthOffset);
                    }
                });
    }

    private Maybe<MonthlyScore> monthlyScore(final String apiEndpointMonthlyScore, final User user, final String languageCode, final int monthOffset) {
        // Moves to day 1 of the current month before adding the offset, so the month arithmetic
        // cannot overflow from a long month into a short one. From January, an offset of -1 gives
        // December of the previous year.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);

        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the stored month runs from 0 to 11.
        final int month = calendar.get(Calendar.MONTH);

        Maybe<MonthlyScore> monthlyScoreData = dataObservable.monthlyScore(user, languageCode, monthOffset);
        // On an API answer, one offline record per entry is written for the computed year and
        // month. That write is started independently, its errors are dropped, and the returned
        // Maybe does not wait for it.
        Maybe<MonthlyScore> monthlyScoreApi = apiObservable
                .monthlyScore(apiEndpointMonthlyScore, user)
                .doOnSuccess(new Consumer<MonthlyScore>() {
                    @Override
                    public void accept(final MonthlyScore monthlyScore) {
                        List<MonthlyOfflineScore> monthlyOfflineScores = new ArrayList<>();
                        for (MonthlyScore.Record record : monthlyScore.records) {
                            MonthlyOfflineScore monthlyOfflineScore = new MonthlyOfflineScore(record.userId, languageCode, year, month, record.score);
                            monthlyOfflineScores.add(monthlyOfflineScore);
                        }

                        dataObservable
                                .storeMonthlyOfflineScore(monthlyOfflineScores)
                                .onErrorComplete()
                                .subscribe();
                    }
                });

        // The API answer wins; the local monthly score is read only when the API completes empty,
        // and emptiness from both becomes MonthlyScoreUndefinedException.
        return Maybe
                .concat(monthlyScoreApi, monthlyScoreData)
                .firstElement()
                .doOnEvent(new BiConsumer<MonthlyScore, Throwable>() {
                    @Override
                    public void accept(final MonthlyScore monthlyScore, final Throwable throwable) throws MonthlyScoreUndefinedException {
                        if (monthlyScore == null) {
                            throw new MonthlyScoreUndefinedException();
                        }
                    }
                });
    }

    /**
     * Fills the calculated monthly statistics link, then stores this user's entry as an offline
     * score before emitting the API result.
     */
    public Maybe<MonthlyCalculatedScore> monthlyCalculatedScore(final User user, final String languageCode, final int monthOffset) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<MonthlyCalculatedScore>>() {
                    @Override
                    public MaybeSource<MonthlyCalculatedScore> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointMonthlyCalculatedScore = Hal.safe(apiEndpoints.monthlyCalculatedStatistics, new HashMap<String, Object>() {{
                            put("languageCode", languageCode);
                            put("monthOffset", monthOffset);
                        }});
                        return monthlyCalculatedScore(apiEndpointMonthlyCalculatedScore, user, languageCode, monthOffset);
                    }
                });
    }

    private Maybe<MonthlyCalculatedScore> monthlyCalculatedScore(final String apiEndpointMonthlyCalculatedScore, final User user, final String languageCode, final int monthOffset) {
        // Carries the API result past the store step, whose own output is a list of offline
        // scores.
        final AtomicReference<MonthlyCalculatedScore> monthlyCalculatedScoreHolder = new AtomicReference<>();

        return apiObservable
                .monthlyCalculatedScore(apiEndpointMonthlyCalculatedScore, user)
                .flatMap(new Function<MonthlyCalculatedScore, MaybeSource<List<MonthlyOfflineScore>>>() {
                    @Override
                    public MaybeSource<List<MonthlyOfflineScore>> apply(final MonthlyCalculatedScore monthlyCalculatedScore) {
                        monthlyCalculatedScoreHolder.set(monthlyCalculatedScore);

                        List<MonthlyOfflineScore> monthlyOfflineScores = new ArrayList<>();
                        for (MonthlyCalculatedScore.Record record : monthlyCalculatedScore.records) {
                            // Records are matched by username, not by user id, and the break after
                            // the first match means at most one offline score is built.
                            if (!record.username.equals(user.username)) {
                                continue;
                            }

                            // The same first-of-month-plus-offset calculation as in monthlyScore;
                            // it is done only for the matching record.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setFirstDayOfWeek(Calendar.MONDAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            calendar.add(Calendar.MONTH, monthOffset);

                            // The record is stored under the given user's id together with the
                            // record's score.
                            MonthlyOfflineScore monthlyOfflineScore = new MonthlyOfflineScore(
                                    user.userId,
                                    languageCode,
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    record.score
                            );
                            monthlyOfflineScores.add(monthlyOfflineScore);

                            break;
                        }

                        // Called even when no record matched, in which case the list passed to
                        // storeMonthlyOfflineScore is empty.
                        return dataObservable.storeMonthlyOfflineScore(monthlyOfflineScores);
                    }
                })
                .flatMap(new Function<List<MonthlyOfflineScore>, MaybeSource<MonthlyCalculatedScore>>() {
                    @Override
                    public MaybeSource<MonthlyCalculatedScore> apply(final List<MonthlyOfflineScore> monthlyOfflineScores) {
                        // Emits the API object, not the stored list. If the store step completes
                        // empty, this step is skipped, the chain completes empty, and the check
                        // below raises the exception.
                        return Maybe.just(monthlyCalculatedScoreHolder.get());
                    }
                })
                .doOnEvent(new BiConsumer<MonthlyCalculatedScore, Throwable>() {
                    @Override
                    public void accept(final MonthlyCalculatedScore monthlyCalculatedScore, final Throwable throwable) throws MonthlyCalculatedScoreUndefinedException {
                        // Only the API is asked here; there is no local fallback, so any empty
                        // outcome becomes MonthlyCalculatedScoreUndefinedException.
                        if (monthlyCalculatedScore == null) {
                            throw new MonthlyCalculatedScoreUndefinedException();
                        }
                    }
                });
    }

    public Maybe<MonthlyOfflineScore> monthlyOfflineScore(final User user, final String languageCode, final int monthOffset) {
        // Reads only the local store for this user, language and month offset.
        return dataObservable.monthlyOfflineScore(user, languageCode, monthOffset);
    }

    /**
     * Fills the offline statistics link with language, month offset and a fixed limit of 100
     * entries.
     */
    public Maybe<List<MonthlyOfflineScore>> monthlyOfflineScore(final String languageCode, final int monthOffset) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<MonthlyOfflineScore>>>() {
                    @Override
                    public MaybeSource<List<MonthlyOfflineScore>> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointMonthlyOfflineScore = Hal.safe(apiEndpoints.monthlyOfflineStatistics, new HashMap<String, Object>() {{
                            put("languageCode", languageCode);
                            put("monthOffset", monthOffset);
                            put("limit", 100);
                        }});
                        return monthlyOfflineScore(apiEndpointMonthlyOfflineScore, languageCode, monthOffset);
                    }
                });
    }

    /**
     * Converts the offset to a calendar year and zero-based month, used by both the API call and
     * the local lookup.
     */
    private Maybe<List<MonthlyOfflineScore>> monthlyOfflineScore(final String apiEndpointMonthlyOfflineScore, final String languageCode, final int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);

        Maybe<List<MonthlyOfflineScore>> monthlyOfflineScoreData = dataObservable.monthlyOfflineScore(languageCode, year, month);
        // The API list is written locally first, and what the store returns is emitted in its
        // place.
        Maybe<List<MonthlyOfflineScore>> monthlyOfflineScoreApi = apiObservable
                .monthlyOfflineScore(apiEndpointMonthlyOfflineScore, languageCode, year, month)
                .flatMap(new Function<List<MonthlyOfflineScore>, MaybeSource<List<MonthlyOfflineScore>>>() {
                    @Override
                    public MaybeSource<List<MonthlyOfflineScore>> apply(final List<MonthlyOfflineScore> monthlyOfflineScores) {
                        return dataObservable.storeMonthlyOfflineScore(monthlyOfflineScores);
                    }
                });

        // Empty lists are filtered out, so an empty API answer falls through to the local list for
        // the same year and month. If both are empty, MonthlyOfflineScoreUndefinedException is
        // raised.
        return Maybe
                .concat(monthlyOfflineScoreApi, monthlyOfflineScoreData)
                .filter(new Predicate<List<MonthlyOfflineScore>>() {
                    @Override
                    public boolean test(final List<MonthlyOfflineScore> monthlyOfflineScores) {
                        return monthlyOfflineScores.size() > 0;
                    }
                })
                .firstElement()
                .doOnEvent(new BiConsumer<List<MonthlyOfflineScore>, Throwable>() {
                    @Override
                    public void accept(final List<MonthlyOfflineScore> monthlyOfflineScores, final Throwable throwable) throws MonthlyOfflineScoreUndefinedException {
                        if (monthlyOfflineScores == null) {
                            throw new MonthlyOfflineScoreUndefinedException();
                        }
                    }
                });
    }

    /**
     * Fills the personal offline statistics link with language, month offset and the given user
     * ids joined into one parameter.
     */
    public Maybe<List<MonthlyOfflineScore>> monthlyOfflinePersonalScore(final String languageCode, final int monthOffset, final List<String> userIds) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<MonthlyOfflineScore>>>() {
                    @Override
                    public MaybeSource<List<MonthlyOfflineScore>> apply(final ApiEndpoints apiEndpoints) {
                        String apiEndpointMonthlyOfflinePersonalScore = Hal.safe(apiEndpoints.monthlyOfflinePersonalStatistics, new HashMap<String, Object>() {{
                            put("languageCode", languageCode);
                            put("monthOffset", monthOffset);
                            put("userIds", Collections.joinStrings(userIds));
                        }});
                        return monthlyOfflinePersonalScore(apiEndpointMonthlyOfflinePersonalScore, languageCode, monthOffset, userIds);
                    }
                });
    }

    /**
     * Same API-then-local order, filtering and exception as monthlyOfflineScore, but the request
     * is for the listed users.
     */
    private Maybe<List<MonthlyOfflineScore>> monthlyOfflinePersonalScore(final String apiEndpointMonthlyOfflinePersonalScore, final String languageCode, final int monthOffset, final List<String> userIds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);

        // The local fallback is the same language, year and month lookup as monthlyOfflineScore
        // and is not narrowed by userIds.
        Maybe<List<MonthlyOfflineScore>> monthlyOfflineScoreData = dataObservable.monthlyOfflineScore(languageCode, year, month);
        Maybe<List<MonthlyOfflineScore>> monthlyOfflineScoreApi = apiObservable
                .monthlyOfflinePersonalScore(apiEndpointMonthlyOfflinePersonalScore, languageCode, year, month)
                .flatMap(new Function<List<MonthlyOfflineScore>, MaybeSource<List<MonthlyOfflineScore>>>() {
                    @Override
                    public MaybeSource<List<MonthlyOfflineScore>> apply(final List<MonthlyOfflineScore> monthlyOfflineScores) {
                        return dataObservable.storeMonthlyOfflineScore(monthlyOfflineScores);
                    }
                });

        return Maybe
                .concat(monthlyOfflineScoreApi, monthlyOfflineScoreData)
                .filter(new Predicate<List<MonthlyOfflineScore>>() {
                    @Override
                    public boolean test(final List<MonthlyOfflineScore> monthlyOfflineScores) {
                        return monthlyOfflineScores.size() > 0;
                    }
                })
                .firstElement()
                .doOnEvent(new BiConsumer<List<MonthlyOfflineScore>, Throwable>() {
                    @Override
                    public void accept(final List<MonthlyOfflineScore> monthlyOfflineScores, final Throwable throwable) throws MonthlyOfflineScoreUndefinedException {
                        if (monthlyOfflineScores == null) {
                            throw new MonthlyOfflineScoreUndefinedException();
                        }
                    }
                });
    }

    /**
     * Delegates the conversion of this user's score logs to offline monthly scores to the local
     * store.
     */
    public Maybe<Boolean> transferScoreLogsToMonthlyOfflineScores(final User user) {
        return dataObservable.transferScoreLogsToMonthlyOfflineScores(user);
    }

    /**
     * Changes the given object in place and emits the same instance. Each record gets the first
     * UserOfflineInformation with an equal userId; records without a match keep their previous
     * value.
     */
    @Deprecated
    public Maybe<MonthlyScore> normalizeMonthlyScore(final MonthlyScore monthlyScore) {
        // extract user ids
        List<String> monthlyScoreUserIds = new ArrayList<>();
        // One id per record, so duplicate user ids are passed on as they occur.
        for (final MonthlyScore.Record record : monthlyScore.records) {
            monthlyScoreUserIds.add(record.userId);
        }

        return userObservable
                .fetchUserOfflineInformation(monthlyScoreUserIds)
                .flatMap(new Function<List<UserOfflineInformation>, MaybeSource<MonthlyScore>>() {
                    @Override
                    public MaybeSource<MonthlyScore> apply(final List<UserOfflineInformation> userOfflineInformationList) {
                        // put user in monthly score record
                        for (MonthlyScore.Record record : monthlyScore.records) {
                            for (UserOfflineInformation userOfflineInformation : userOfflineInformationList) {
                                if (record.userId.equals(userOfflineInformation.userId)) {
                                    record.userOfflineInformation = userOfflineInformation;
                                    break;
                                }
                            }
                        }

                        return Maybe.just(monthlyScore);
                    }
                });
    }
    //endregion

    //region import scores
    public Maybe<List<Score>> importScores(final List<Score> scores) {
        // Passes the scores to the local store without comparing them with existing values.
        return dataObservable.importScores(scores);
    }
    //endregion

    //region import score logs
    public Maybe<List<ScoreLog>> importScoreLogs(final List<ScoreLog> scoreLogs) {
        // Passes the logs to the local store unchanged.
        return dataObservable.importScoreLogs(scoreLogs);
    }
    //endregion

    //region empty definitions, mergers
    private Score emptyScore(final String userId, final long contentUnitId) {
        // Placeholder for a unit with no known score, taken from Score.empty, for a bare user id.
        return Score.empty(userId, contentUnitId);
    }

    private Score emptyScore(final User user, final long contentUnitId) {
        // Same placeholder as above, taking the id from a User.
        return Score.empty(user.userId, contentUnitId);
    }

    /**
     * One placeholder per id, in order and with duplicates kept; an empty id list gives an empty
     * list.
     */
    private List<Score> emptyScores(final User user, final List<Long> contentUnitIds) {
        List<Score> scores = new ArrayList<>();
        for (Long contentUnitId : contentUnitIds) {
            scores.add(emptyScore(user, contentUnitId));
        }

        return scores;
    }

    /**
     * Pairs API and local scores by user id and content unit id, keeps the higher value of each
     * pair, and appends the unpaired scores. Example: API [(u,1,0.5),(u,2,0.3)] and local
     * [(u,1,0.8),(u,3,0.2)] give [(u,1,0.8),(u,2,0.3),(u,3,0.2)].
     */
    private List<Score> mergeScoreLists(final List<Score> scoresApi, final List<Score> scoresData) {
        List<Score> scores = new ArrayList<>();

        // Working copies let paired entries be removed without changing the caller's lists.
        List<Score> apiScores = new ArrayList<>(scoresApi);
        List<Score> dataScores = new ArrayList<>(scoresData);

        Iterator<Score> apiIterator = apiScores.iterator();
        Iterator<Score> dataIterator;
        while (apiIterator.hasNext()) {
            Score apiScore = apiIterator.next();
            // Each API score rescans the local scores that remain, so each local score is paired
            // at most once.
            dataIterator = dataScores.iterator();
            while (dataIterator.hasNext()) {
                Score dataScore = dataIterator.next();

                if (apiScore.userId.equals(dataScore.userId) && apiScore.contentUnitId == dataScore.contentUnitId) {
                    apiIterator.remove();
                    dataIterator.remove();

                    // On equal values the local score is kept.
                    scores.add(apiScore.value > dataScore.value ? apiScore : dataScore);

                    break;
                }
            }
        }

        // Unpaired API scores come first and unpaired local scores last, after all merged pairs.
        scores.addAll(apiScores); // contains only api scores
        scores.addAll(dataScores); // contains only data scores

        return scores;
    }
    //endregion
}
