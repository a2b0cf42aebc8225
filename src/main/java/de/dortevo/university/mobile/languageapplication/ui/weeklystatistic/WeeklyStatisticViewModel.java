/*
 * Loads the weekly score for the active user in that user's active subject, and publishes the
 * result to the UI through subjects. initialize runs one chain. It fetches the active user, then
 * the active subject for that user, announces the subject's language, and then requests the weekly
 * score. The string state moves from loading to ready or to error when the chain ends. All outputs
 * are PublishSubjects, so observers must subscribe before initialize is called or they miss the
 * values already emitted.
 */
package de.dortevo.university.mobile.languageapplication.ui.weeklystatistic;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class WeeklyStatisticViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ScoreObservable scoreObservable;

//    OUTPUT

    public final PublishSubject<WeeklyScore> weeklyScoreSubject;

    /**
     * Carries the status strings loading, ready and error, and replays nothing to subscribers that
     * arrive late.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<String> uiLanguage;

    public WeeklyStatisticViewModel(final UserObservable userObservable, final SubjectObservable subjectObservable,
                                    final ScoreObservable scoreObservable) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.scoreObservable = scoreObservable;

        weeklyScoreSubject = PublishSubject.create();

        state = PublishSubject.create();
        uiLanguage = PublishSubject.create();
    }

    /**
     * Resolves the three observables through Fi.get and hands them to the main constructor, which
     * also accepts other instances directly.
     */
    public WeeklyStatisticViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ScoreObservable.class)
        );
    }

    /**
     * Emits loading synchronously before the chain is subscribed, and hands the chain to the base
     * class's subscription method. Each step is a Maybe, so a step that completes without a value
     * runs neither consumer and leaves state at loading.
     */
    public void initialize() {
//        INITIALIZE STATUS

        state.onNext("loading");

//        BUSINESS LOGIC

        final AtomicReference<User> atomicUser = new AtomicReference<>();
        // The second step receives only the Subject, so the user from the first step is kept here.
        // AtomicReference is needed because the anonymous classes can capture only effectively
        // final locals.
        final AtomicReference<Subject> atomicSubject = new AtomicReference<>();

        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(final User user) throws Throwable {
                                atomicUser.set(user);

                                return subjectObservable.fetchActiveFor(user);
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<WeeklyScore>>() {
                            @Override
                            public MaybeSource<WeeklyScore> apply(final Subject subject) throws Throwable {
                                atomicSubject.set(subject);

                                // uiLanguage fires before the score request is made, so it is
                                // published even when that request later fails.
                                uiLanguage.onNext(subject.language);

                                return scoreObservable.weeklyScore(atomicUser.get(), atomicSubject.get().language, 0);
                            }
                        })
                        .subscribe(
                                new Consumer<WeeklyScore>() {
                                    @Override
                                    public void accept(final WeeklyScore weeklyScore) throws Throwable {
                                        weeklyScoreSubject.onNext(weeklyScore);

                                        state.onNext("ready");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) throws Throwable {
                                        // A failure in any of the three steps ends here: one error
                                        // message is shown and state becomes error.
                                        messages.top.errorIndefinite.onNext(
                                                new ParameterizedMessage(R.string.main_map_weekly_score_error)
                                        );

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

}
