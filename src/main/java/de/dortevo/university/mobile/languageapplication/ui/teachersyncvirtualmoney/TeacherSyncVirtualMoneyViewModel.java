/*
 * Runs a teacher-triggered virtual-money sync. When online, start() fetches every user, then each
 * user's virtual money one request after another, emitting on progress the fraction of requests
 * that have finished. syncing goes true when the chain starts and false through stop(), which the
 * success, error and empty handlers all call and which disposes the chain. Values go out on
 * PublishSubjects, so views must subscribe before calling initialize() or start().
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersyncvirtualmoney;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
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

public class TeacherSyncVirtualMoneyViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity> > next;
    public final PublishSubject<Map<String, Serializable> > redirectParameters;
    public final PublishSubject<Float> progress;
    public final PublishSubject<Boolean> syncing;

    /**
     * Holds the running chain for stop(); it stays null until start() runs while online.
     */
    private Disposable syncDisposable;

    /**
     * Takes both observables directly; the no-argument constructor below supplies them through
     * Fi.get.
     */
    public TeacherSyncVirtualMoneyViewModel(
        final UserObservable _userObservable,
        final VirtualMoneyObservable _virtualMoneyObservable
    ) {
        super();

        this.userObservable = _userObservable;
        this.virtualMoneyObservable = _virtualMoneyObservable;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.progress = PublishSubject.create();
        this.syncing = PublishSubject.create();
    }
    public TeacherSyncVirtualMoneyViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(VirtualMoneyObservable.class)
        );
    }

    /**
     * Emits loading and ready back to back; no data is loaded here.
     */
    public void initialize() {
        state.onNext("loading");

        state.onNext("ready");
    }

    public void start() {
        // When offline, only the warning message is published; progress and syncing keep their
        // last values.
        if (isOnline()) {
            // Progress is reset to zero before the user lookup, so a view shows an empty bar until
            // the first money request finishes.
            progress.onNext(0F);
            syncing.onNext(true);

            syncDisposable = (
                userObservable
                    .fetchAll()
                    .flatMap(new Function<List<User>, MaybeSource<List<VirtualMoney>>>() {
                        @Override
                        public MaybeSource<List<VirtualMoney>> apply(List<User> _users) {
                            List<Maybe<VirtualMoney>> maybes = new ArrayList<Maybe<VirtualMoney>>();

                            final int count = _users.size();
                            // An AtomicReference lets the anonymous callbacks update one count
                            // shared across all requests, since they may capture only final
                            // locals.
                            final AtomicReference<Integer> counter = new AtomicReference<Integer>();
                            counter.set(0);

                            for (final User user : _users) {
                                maybes.add(
                                    virtualMoneyObservable.fetchVirtualMoney(
                                        user
                                    ).doOnEvent(new BiConsumer<VirtualMoney, Throwable>() {
                                        // doOnEvent runs on success, error and empty completion,
                                        // so every request counts toward progress.
                                        @Override
                                        public void accept(VirtualMoney _virtualMoney, Throwable _throwable) throws Throwable {
                                            int value = counter.get();
                                            value += 1;
                                            counter.set(value);

                                            // There is one request per user. With 4 users the
                                            // first finished request emits 1 / 4 = 0.25 and the
                                            // last emits 1.0. With no users the list is empty, no
                                            // callback runs and nothing is divided.
                                            float p = (float) value / (float) count;
                                            progress.onNext(p);
                                        }
                                    })
                                );
                            }

                            // concat subscribes to the requests in order and toList gathers their
                            // results; an error in any request ends the whole chain through the
                            // error handler.
                            return Maybe.concat(maybes)
                                .toList()
                                .toMaybe();
                        }
                    })
                    .subscribe(
                        new Consumer<List<VirtualMoney>>() {
                            @Override
                            public void accept(List<VirtualMoney> _virtualMoneyList) {
                                // stop() is reached through success, error or an empty user
                                // lookup.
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
                    R.string.teacher_sync_virtual_money_requires_network
                )
            );
        }
    }

    /**
     * Can run before any sync: the null check skips disposal, while syncing still goes to false.
     */
    public void stop() {
        if (syncDisposable != null) {
            syncDisposable.dispose();
        }
        syncing.onNext(false);
    }
}
