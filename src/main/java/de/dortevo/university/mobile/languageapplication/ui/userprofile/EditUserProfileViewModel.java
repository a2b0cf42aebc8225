/*
 * Drives the edit-profile screen: three edit actions publish a target activity class and a
 * redirect state, and the rest keeps the canDelete and canCancelDelete flags in step with the
 * active user's deletion status. Each remote action runs only while online and follows one path:
 * fetch the active user, call the delete-status, delete-request or cancel-request source, then
 * push both flags from the returned status. A delete request whose status permits cancelling also
 * clears privacy consent and disables tracking services. A cancel whose status permits deleting
 * again re-enables remote config and messaging auto-init. Network changes and failed requests
 * trigger a fresh status fetch.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.FacebookManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.delete.UserDeleteObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Inject;
import org.jalvavo.instancefactory.InstanceFactory;

public class EditUserProfileViewModel extends BaseViewModel {

    /**
     * The annotated dependencies are declared null; the constructor passes the instance to
     * InstanceFactory.inject before any method reads them.
     */
    @Inject
    private final UserObservable userObservable = null;
    @Inject
    private final UserDeleteObservable userDeleteObservable = null;
    @Inject
    private final PrivacyPreferenceManager privacyPreferenceManager = null;
    @Inject
    private final CrashlyticsManager crashlyticsManager = null;
    @Inject
    private final FacebookManager facebookManager = null;
    @Inject
    private final AnalyticsEventManager analyticsManager = null;
    @Inject
    private final RemoteConfig remoteConfig = null;

    /**
     * This class emits only redirect here. As PublishSubjects these replay nothing, so an observer
     * that subscribes after an emission misses it.
     */
    public final PublishSubject<String> state = PublishSubject.create();
    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();

    /**
     * Both flags are always set together from one status, and both go false when offline or when
     * the status fetch fails.
     */
    public final PublishSubject<Boolean> canDelete = PublishSubject.create();
    public final PublishSubject<Boolean> canCancelDelete = PublishSubject.create();

    /**
     * Injection runs first so the observables are set before network-status handling, which ends
     * in initializeStatus, can use them.
     */
    public EditUserProfileViewModel() {
        InstanceFactory.inject(this);

        registerForNetworkStatus();
    }

    /**
     * Call after the view observes the subjects, since the first flag values pushed from here are
     * not replayed to later observers.
     */
    public void initialize() {
        initializeStatus();
    }

    public void editPassword() {
        // The target class goes out before the redirect state, so an observer of state already has
        // the destination.
        next.onNext(EditPasswordActivity.class);
        state.onNext("redirect");
    }

    public void editUsername() {
        next.onNext(EditUsernameActivity.class);
        state.onNext("redirect");
    }

    public void editEmail() {
        next.onNext(EditEmailActivity.class);
        state.onNext("redirect");
    }

    /**
     * Offline, this does nothing and shows no message. On an error, the not-deleted message is
     * shown and the flags are fetched again.
     */
    public void deleteUser() {
        if (isOnline()) {
            // Steps: active user, delete request, then the privacy teardown if the status permits
            // a cancel, then the flag update. If any Maybe in the chain completes empty, neither
            // consumer runs, so no flags or message are published.
            subscription(
                userObservable.fetchActive()
                    .flatMap(new Function<User, MaybeSource<UserDeleteStatus>>() {
                        @Override
                        public MaybeSource<UserDeleteStatus> apply(final User user) {
                            return userDeleteObservable.deleteRequest(user);
                        }
                    })
                    .flatMap(new Function<UserDeleteStatus, MaybeSource<UserDeleteStatus>>() {
                        @Override
                        public MaybeSource<UserDeleteStatus> apply(final UserDeleteStatus userDeleteStatus) {
                            // Only a status that permits a cancel request triggers the teardown;
                            // any other status passes straight through to the subscriber.
                            if (Users.canMakeCancelDeleteRequest(userDeleteStatus.status)) {
                                // The three preference writes run in sequence and their Boolean
                                // results are ignored, but an error or empty result in any of them
                                // skips the rest and the service shutdown below.
                                return privacyPreferenceManager.setAnalyticsState(false)
                                        .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                                            @Override
                                            public MaybeSource<Boolean> apply(final Boolean bool) {
                                                return privacyPreferenceManager.setCrashlyticsState(false);
                                            }
                                        })
                                        .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                                            @Override
                                            public MaybeSource<Boolean> apply(final Boolean bool) {
                                                return privacyPreferenceManager.removeConsent();
                                            }
                                        })
                                        .flatMap(new Function<Boolean, Maybe<UserDeleteStatus>>() {
                                            @Override
                                            public Maybe<UserDeleteStatus> apply(final Boolean bool) {
                                                // Disable services.
                                                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                                                analyticsManager.disable();
                                                crashlyticsManager.disable();
                                                facebookManager.disable();

                                                // Delete remote config.
                                                remoteConfig.delete();

                                                // The delete status, not the last Boolean, is passed
                                                // on so the subscriber can derive both flags from
                                                // it.
                                                return Maybe.just(userDeleteStatus);
                                            }
                                        });
                            }
                            return Maybe.just(userDeleteStatus);
                        }
                    })
                    .subscribe(new Consumer<UserDeleteStatus>() {
                        @Override
                        public void accept(final UserDeleteStatus userDeleteStatus) {
                            // On success the flags come straight from the delete request's status,
                            // without a separate status fetch.
                            canDelete.onNext(Users.canMakeDeleteRequest(userDeleteStatus.status));
                            canCancelDelete.onNext(Users.canMakeCancelDeleteRequest(userDeleteStatus.status));
                            messages.top.info.onNext(new ParameterizedMessage(R.string.user_profile_confirm_delete_user_delete_triggered));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            // A failure at any step, including the preference writes after the
                            // request, shows the not-deleted message and then refetches the status
                            // to correct the flags.
                            deleteConfirmationFailed();
                            initializeStatus();
                        }
                    })
            );
        }
    }

    public void deleteConfirmationFailed() {
        messages.top.info.onNext(new ParameterizedMessage(R.string.user_profile_confirm_delete_user_not_deleted));
    }

    /**
     * Mirrors deleteUser: online only. The success message is shown once the result arrives; on
     * an error, the flags are fetched again.
     */
    public void cancelDeleteUser() {
        if (isOnline()) {
            subscription(
                userObservable.fetchActive()
                    .flatMap(new Function<User, MaybeSource<UserDeleteStatus>>() {
                        @Override
                        public MaybeSource<UserDeleteStatus> apply(final User user) {
                            return userDeleteObservable.cancelDeleteRequest(user);
                        }
                    })
                    .subscribe(new Consumer<UserDeleteStatus>() {
                        @Override
                        public void accept(final UserDeleteStatus userDeleteStatus) {
                            // hasCanceled is true when the new status allows a fresh delete
                            // request.
                            final boolean hasCanceled = Users.canMakeDeleteRequest(userDeleteStatus.status);

                            canDelete.onNext(hasCanceled);
                            canCancelDelete.onNext(Users.canMakeCancelDeleteRequest(userDeleteStatus.status));

                            // Initialize services.
                            if (hasCanceled) {
                                remoteConfig.initialize();
                                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                            }

                            // The success message is shown whatever hasCanceled is.
                            messages.top.successCelebration.onNext(new ParameterizedMessage(R.string.user_profile_cancel_delete_request));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            // Unlike deleteUser, no message is shown on failure; only the flags
                            // are refreshed.
                            initializeStatus();
                        }
                    })
            );
        }
    }

    /**
     * The argument is ignored; initializeStatus checks isOnline itself and either fetches the
     * status or clears both flags.
     */
    @Override
    protected void triggerNetworkStatus(final boolean isOnline) {
        initializeStatus();
    }

    /**
     * Offline and fetch errors both yield false for each flag, so neither action is offered while
     * the status is unknown. An empty result publishes nothing and leaves the previous values with
     * observers.
     */
    private void initializeStatus() {
        if (isOnline()) {
            subscription(
                userObservable.fetchActive()
                    .flatMap(new Function<User, MaybeSource<UserDeleteStatus>>() {
                        @Override
                        public MaybeSource<UserDeleteStatus> apply(final User user) {
                            return userDeleteObservable.deleteStatus(user);
                        }
                    })
                    .subscribe(new Consumer<UserDeleteStatus>() {
                        @Override
                        public void accept(final UserDeleteStatus userDeleteStatus) {
                            canDelete.onNext(Users.canMakeDeleteRequest(userDeleteStatus.status));
                            canCancelDelete.onNext(Users.canMakeCancelDeleteRequest(userDeleteStatus.status));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            canDelete.onNext(false);
                            canCancelDelete.onNext(false);
                        }
                    })
            );
        } else {
            canDelete.onNext(false);
            canCancelDelete.onNext(false);
        }
    }
}
