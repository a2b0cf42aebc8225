/*
 * Loads the active user's online profile and lets the user accept or refuse crash reporting,
 * storing the choice in that profile. initialize() walks from user to active subject to online
 * profile, keeping each in a field. On success it publishes the stored consent value on
 * consentCrashlytics; on failure it publishes an error message and "error" on state. agree() and
 * disagree() need that loaded profile: they set its consentCrashlytics to 1 or 0, store it with
 * the user, then enable or stop crash reporting and emit "complete". Observers should subscribe to
 * both subjects before calling initialize(), since a PublishSubject gives late subscribers none of
 * the earlier values.
 */
package de.dortevo.university.mobile.languageapplication.ui.crashreportprivacy;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class CrashReportPrivacyViewModel extends BaseViewModel {
    //<editor-fold desc="Data">

    public final PublishSubject<Integer> consentCrashlytics;
    /**
     * State strings emitted here are "loading", "complete" and "error". initialize() emits only
     * "error" and never a success state, because its success result goes out on consentCrashlytics
     * instead.
     */
    public final PublishSubject<String> state;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final CrashlyticsManager crashlyticsManager;
    /**
     * Held weakly so this view model does not keep the context from being garbage collected.
     */
    private final WeakReference<Context> context;

    /**
     * Set by the first step of initialize(). It is read again by the second fetch and by both
     * store calls in agree() and disagree().
     */
    private User user;
    private Subject subject;
    /**
     * Stays null until the initialize() chain succeeds, and agree() and disagree() test exactly
     * that before storing anything.
     */
    private UserOnlineProfile userOnlineProfile;
    //</editor-fold>
    //<editor-fold desc="Construction">


    public CrashReportPrivacyViewModel(final UserObservable userObservable,
                                       final SubjectObservable subjectObservable,
                                       final CrashlyticsManager crashlyticsManager,
                                       final Context context) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.crashlyticsManager = crashlyticsManager;
        this.context = new WeakReference<>(context);

        this.consentCrashlytics = PublishSubject.create();
        this.state = PublishSubject.create();
    }

    /**
     * Delegates to the four-argument constructor, passing ApplicationContext in the Context
     * position.
     */
    public CrashReportPrivacyViewModel() {
        this(Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(ApplicationContext.class));
    }
    //</editor-fold>
    //<editor-fold desc="Contracts - Initialization">

    public void initialize() {
        // Each step saves its value in a field before starting the next fetch. That is how the
        // second flatMap can pass user even though it only receives the subject.
        subscription(
            userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<Subject>>() {
                    @Override
                    public MaybeSource<Subject> apply(final User user) {
                        CrashReportPrivacyViewModel.this.user = user;
                        return subjectObservable.fetchActiveFor(user);
                    }
                })
                .flatMap(new Function<Subject, MaybeSource<UserOnlineProfile>>() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final Subject subject) {
                        CrashReportPrivacyViewModel.this.subject = subject;
                        return userObservable.fetchUserOnlineProfile(CrashReportPrivacyViewModel.this.user);
                    }
                })
                .doOnEvent(new BiConsumer<UserOnlineProfile, Throwable>() {
                    @Override
                    public void accept(final UserOnlineProfile userOnlineProfile,
                                       final Throwable throwable) {
                        // For a Maybe, doOnEvent also runs on empty completion with both arguments
                        // null. So a missing user, subject or profile reaches this branch as well
                        // as a real failure. For example, fetchActive() completing empty gives
                        // (null, null) and shows the initializing error.
                        if ((userOnlineProfile == null) || (throwable != null)) {
                            messages.top.error.onNext(new ParameterizedMessage(R.string.crash_report_error_initializing));
                            state.onNext("error");
                        }
                    }
                })
                .subscribe(new Consumer<UserOnlineProfile>() {
                    @Override
                    public void accept(final UserOnlineProfile userOnlineProfile) {
                        CrashReportPrivacyViewModel.this.userOnlineProfile = userOnlineProfile;

                        // Passes the stored consent value on unchanged; 1 and 0 are the values
                        // written by agree() and disagree().
                        consentCrashlytics.onNext(CrashReportPrivacyViewModel.this.userOnlineProfile
                                .consentCrashlytics);
                    }
                }, new Consumer<Throwable>() {
                    // An error consumer is still supplied, because without one RxJava would hand
                    // the error to its global error handler.
                    @Override
                    public void accept(final Throwable throwable) {
                        // errors are already reported in doOnEvent
                    }
                }));
    }
    //</editor-fold>
    //<editor-fold desc="Contracts">

    public void agree() {
        // Emitted before the null check, so "loading" always comes before the "complete" or
        // "error" that follows.
        state.onNext("loading");

        // Null when initialize() has not finished or has failed. In that case nothing is stored
        // and only the update error is shown.
        if (userOnlineProfile != null) {
            // The loaded profile is changed in place, and that same instance is handed to the
            // store call.
            userOnlineProfile.consentCrashlytics = 1;
            subscription(
                userObservable.storeUserOnlineProfile(userOnlineProfile, user)
                .subscribe(new Consumer<UserOnlineProfile>() {
                    @Override
                    public void accept(final UserOnlineProfile userOnlineProfile) {
                        // Crash reporting is enabled only after the store succeeds, so a failed
                        // store leaves the manager untouched.
                        crashlyticsManager.enable();
                        state.onNext("complete");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        // A failed store reports the same update error as the missing-profile
                        // branch below.
                        messages.top.error.onNext(new ParameterizedMessage(R.string.crash_report_error_update));
                        state.onNext("error");
                    }
                }));
        } else {
            messages.top.error.onNext(new ParameterizedMessage(R.string.crash_report_error_update));
            state.onNext("error");
        }
    }

    public void disagree() {
        state.onNext("loading");

        if (userOnlineProfile != null) {
            // Mirror of agree() with consent 0; on success crash reporting is stopped instead of
            // enabled.
            userOnlineProfile.consentCrashlytics = 0;
            subscription(
                    userObservable.storeUserOnlineProfile(userOnlineProfile, user)
                            .subscribe(new Consumer<UserOnlineProfile>() {
                                @Override
                                public void accept(final UserOnlineProfile userOnlineProfile) {
                                    crashlyticsManager.stop();
                                    state.onNext("complete");
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    messages.top.error.onNext(new ParameterizedMessage(R.string.crash_report_error_update));
                                    state.onNext("error");
                                }
                            }));
        } else {
            messages.top.error.onNext(new ParameterizedMessage(R.string.crash_report_error_update));
            state.onNext("error");
        }
    }
    //</editor-fold>
}
