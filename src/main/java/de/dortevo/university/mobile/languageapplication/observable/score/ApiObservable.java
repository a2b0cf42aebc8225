/*
 * Wraps each blocking ScoreRao request in an RxJava Maybe that runs on the io scheduler. Every
 * method follows the same pattern: the rao call is deferred until subscription, then runs on an io
 * thread. A non-null result is emitted as success, while a null result or a thrown exception ends
 * the Maybe empty. The caller passes the endpoint string on every call, and the class holds only
 * the shared rao.
 */
package de.dortevo.university.mobile.languageapplication.observable.score;

import de.dortevo.university.mobile.languageapplication.api.rao.ScoreRao;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    /**
     * The single rao used by every method. It is set once by a constructor and never reassigned.
     */
    private final ScoreRao scoreRao;

    public ApiObservable(final ScoreRao scoreRao) {
        this.scoreRao = scoreRao;
    }

    /**
     * Delegates to the injecting constructor, passing the instance that Fi.get returns for
     * ScoreRao.class.
     */
    public ApiObservable() {
        this(
            Fi.<ScoreRao>get(ScoreRao.class)
        );
    }

    /**
     * subscribeOn moves the callable onto Schedulers.io(), so the blocking request never runs on
     * the subscribing thread. Each new subscription repeats the request.
     */
    public Maybe<List<Score>> fetch(final String apiEndpointScore, final User user) {
        // fromCallable does no work until subscription. A returned value becomes onSuccess; a null
        // return becomes onComplete with no value.
        return Maybe.fromCallable(new Callable<List<Score>>() {
            @Override
            public List<Score> call() {
                try {
                    return scoreRao.fetch(
                        apiEndpointScore, 
                        user
                    );
                } catch (final Exception e) {
                    // Any Exception is caught here and turned into null. Subscribers therefore get
                    // an empty completion instead of onError, the same signal as a null result
                    // from the rao.
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The history belongs to the user named by fetchUserId, while superUser is a separate User
     * argument. Both are forwarded to the rao unchanged.
     */
    public Maybe<List<ScoreLog>> fetchHistory(final String apiEndpointScoreHistory, final String fetchUserId, final User superUser) {
        return Maybe.fromCallable(new Callable<List<ScoreLog>>() {
            @Override
            public List<ScoreLog> call() {
                try {
                    return scoreRao.fetchHistory(
                        apiEndpointScoreHistory, 
                        fetchUserId, 
                        superUser
                    );
                } catch (final Exception e) {
                    // A failure ends the Maybe empty, following the same rule as fetch.
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * weekOffset is forwarded to the rao unchanged. No range is checked here.
     */
    public Maybe<WeeklyScore> weeklyScore(final String apiEndpointWeeklyScore, final User user, final int weekOffset) {
        return Maybe.fromCallable(new Callable<WeeklyScore>() {
            @Override
            public WeeklyScore call() {
                try {
                    return scoreRao.fetchWeeklyScore(
                        apiEndpointWeeklyScore, 
                        user, 
                        weekOffset
                    );
                } catch (final Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same deferred, io-scheduled shape as fetch, but it emits a single MonthlyScore instead of a
     * list.
     */
    public Maybe<MonthlyScore> monthlyScore(final String apiEndpointMonthlyScore, final User user) {
        return Maybe.fromCallable(new Callable<MonthlyScore>() {
            @Override
            public MonthlyScore call() {
                try {
                    return scoreRao.fetchMonthlyScore(
                        apiEndpointMonthlyScore, 
                        user
                    );
                } catch (final Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Differs from monthlyScore only in the rao method it calls and in its result type.
     */
    public Maybe<MonthlyCalculatedScore> monthlyCalculatedScore(final String apiEndpointMonthlyCalculatedScore, final User user) {
        return Maybe.fromCallable(new Callable<MonthlyCalculatedScore>() {
            @Override
            public MonthlyCalculatedScore call() {
                try {
                    return scoreRao.fetchMonthlyCalculatedScore(
                        apiEndpointMonthlyCalculatedScore, 
                        user
                    );
                } catch (final Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * No User is passed here. The language, year and month are forwarded without validation, so a
     * value such as month 13 reaches the rao as given.
     */
    public Maybe<List<MonthlyOfflineScore>> monthlyOfflineScore(final String apiEndpointMonthlyOfflineScore, final String language, final int year, final int month) {
        return Maybe.fromCallable(new Callable<List<MonthlyOfflineScore>>() {
            @Override
            public List<MonthlyOfflineScore> call() {
                try {
                    return scoreRao.fetchMonthlyOfflineScore(
                        apiEndpointMonthlyOfflineScore, 
                        language,
                        year,
                        month
                    );
                } catch (final Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Takes the same parameters and returns the same list type as monthlyOfflineScore, but calls
     * fetchMonthlyOfflinePersonalScore.
     */
    public Maybe<List<MonthlyOfflineScore>> monthlyOfflinePersonalScore(final String apiEndpointMonthlyOfflinePersonalScore, final String language, final int year, final int month) {
        return Maybe.fromCallable(new Callable<List<MonthlyOfflineScore>>() {
            @Override
            public List<MonthlyOfflineScore> call() {
                try {
                    return scoreRao.fetchMonthlyOfflinePersonalScore(
                        apiEndpointMonthlyOfflinePersonalScore, 
                        language,
                        year,
                        month
                    );
                } catch (final Exception e) {
                    // Failures again end the Maybe empty, so an empty completion can mean a failed
                    // request or a null result.
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
