/*
 * Runs a teacher-triggered score sync. When the device is online, start() chains Rx lookups: it
 * finds the active user, then every user, then each user's online profile, then three pages of
 * score history per user. It emits a fraction on progress as each history request finishes. The
 * active user is kept in a field between the first step and the history step, where it is passed
 * along with every request. syncing goes true when the chain starts and false through stop(),
 * which the chain's success, error and empty handlers all call and which disposes the chain. Views
 * must subscribe to the subjects before calling initialize() or start(), because a PublishSubject
 * does not replay earlier values.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersyncscores;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class TeacherSyncScoresViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity> > next;
    public final PublishSubject<Map<String, Serializable> > redirectParameters;
    public final PublishSubject<Float> progress;
    public final PublishSubject<Boolean> syncing;

    /**
     * Set by the first step of start() and read when the history requests are built, so it holds
     * the active user only once a sync has passed that step.
     */
    private User user;
    /**
     * Holds the running sync chain so stop() can dispose it; it stays null until start() runs
     * while online.
     */
    private Disposable syncDisposable;

    /**
     * Takes both observables directly; the no-argument constructor below supplies them through
     * Fi.get.
     */
    public TeacherSyncScoresViewModel(
        final UserObservable _userObservable,
        final ScoreObservable _scoreObservable
    ) {
        super();

        this.userObservable = _userObservable;
        this.scoreObservable = _scoreObservable;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.progress = PublishSubject.create();
        this.syncing = PublishSubject.create();
    }
    public TeacherSyncScoresViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(ScoreObservable.class)
        );
    }

    /**
     * Emits loading and then ready in one call, so a view subscribed to state sees both back to
     * back and no data is loaded here.
     */
    public void initialize() {
        state.onNext("loading");

        state.onNext("ready");
    }

    public void start() {
        // When offline, nothing is emitted on progress or syncing; only the warning message is
        // published.
        if (isOnline()) {
            // Progress is reset before the chain starts, so a view shows zero while the user and
            // profile lookups run.
            progress.onNext(0F);
            syncing.onNext(true);

            syncDisposable = (
                userObservable
                    .fetchActive()
                    .flatMap(new Function<User, MaybeSource<List<User>>>() {
                        @Override
                        public MaybeSource<List<User>> apply(User user) {
                            // Stores the active user in the outer field because the history step
                            // several stages later needs it and receives only the user list.
                            TeacherSyncScoresViewModel.this.user = user;

                            return userObservable.fetchAll();
                        }
                    })
                    .flatMap(new Function<List<User>, MaybeSource<List<User>>>() {
                        @Override
                        public MaybeSource<List<User>> apply(List<User> _users) {
                            List<Maybe<UserOnlineProfile>> maybes = new ArrayList<Maybe<UserOnlineProfile>>();
                            for (User user : _users) {
                                // Each profile lookup is made total: an error or an empty result
                                // becomes an empty profile, so one failed profile lookup does not
                                // end the sync.
                                maybes.add(
                                    userObservable
                                        .fetchUserOnlineProfile(user)
                                        .onErrorResumeWith(
                                            Maybe.just(UserOnlineProfile.empty())
                                        )
                                        .defaultIfEmpty(
                                            UserOnlineProfile.empty()
                                        )
                                        .toMaybe()
                                        .doOnEvent(new BiConsumer<UserOnlineProfile, Throwable>() {
                                            @Override
                                            public void accept(UserOnlineProfile userOnlineProfile, Throwable throwable) throws Throwable {

                                            }
                                        })
                                );
                            }

                            // concat subscribes to the profile lookups one after another and
                            // toList waits for all of them; the profiles are then dropped and the
                            // original user list goes on to the history step.
                            return Maybe.concat(maybes)
                                .toList()
                                .toMaybe()
                                .flatMap(new Function<List<UserOnlineProfile>, MaybeSource<List<User>>>() {
                                    @Override
                                    public MaybeSource<List<User>> apply(List<UserOnlineProfile> _userOnlineProfiles) {
                                        return Maybe.just(_users);
                                    }
                                });
                        }
                    })
                    .flatMap(new Function<List<User>, MaybeSource<List<List<Score>>>>() {
                        @Override
                        public MaybeSource<List<List<Score>>> apply(List<User> _users) {
                            List<Maybe<List<Score>>> maybes = new ArrayList<Maybe<List<Score>>>();

                            final int count = _users.size();
                            // An AtomicReference is used because the anonymous callbacks can
                            // capture only final locals, yet they must update one count shared by
                            // all requests.
                            final AtomicReference<Integer> counter = new AtomicReference<Integer>();
                            counter.set(0);

                            // three history requests per user; progress counts all of them
                            for (User user : _users) {
                                for (int i = 0; i < 3; i++) {
                                    // For each user, the pages start at offsets 0, 30 and 60.
                                    int offset = i * 30;
                                    maybes.add(
                                        scoreObservable.fetchHistory(
                                            user.userId,
                                            offset,
                                            TeacherSyncScoresViewModel.this.user
                                        ).doOnEvent(new BiConsumer<List<Score>, Throwable>() {
                                            // doOnEvent fires on success, error and empty
                                            // completion alike, so every request advances progress
                                            // whatever it returned.
                                            @Override
                                            public void accept(List<Score> _scores, Throwable _throwable) throws Throwable {
                                                int value = counter.get();
                                                value += 1;
                                                counter.set(value);

                                                // The total is three requests per user. With 2 users
                                                // the denominator is 6, so the third finished
                                                // request emits 3 / 6 = 0.5 and the last emits 1.0.
                                                // With no users no request runs, so this division
                                                // never happens and progress stays at 0.
                                                float p = (float) value / (float) (count * 3);
                                                progress.onNext(p);
                                            }
                                        })
                                    );
                                }
                            }

                            // concat runs the history requests strictly in order, so the counter
                            // rises one step at a time; an error in any request ends the chain
                            // through the error handler.
                            return Maybe.concat(maybes)
                                .toList()
                                .toMaybe();
                        }
                    })
                    .subscribe(
                        new Consumer<List<List<Score>>>() {
                            @Override
                            public void accept(List<List<Score>> _scores) {
                                // stop() is reached through success, error or an empty result
                                // from the user lookups.
                                stop();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable _throwable) {
                                stop();
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                stop();
                            }
                        }
                    )
            );
            subscription(syncDisposable);
        } else {
            messages.top.warning.onNext(
                new ParameterizedMessage(
                    R.string.teacher_sync_scores_requires_network
                )
            );
        }
    }

    /**
     * Can be called before start(): the null check skips disposal and syncing is still set to
     * false. When the chain's own handlers call it, the disposal ends a chain that has already
     * finished.
     */
    public void stop() {
        if (syncDisposable != null) {
            syncDisposable.dispose();
        }
        syncing.onNext(false);
    }
}
