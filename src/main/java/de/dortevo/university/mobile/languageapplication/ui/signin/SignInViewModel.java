/*
 * Drives the sign-in screen: it checks the typed credentials, runs a password or key login through
 * LoginService, records an access log, sets the locale and teacher mode, and then tells the view
 * where to go. Results reach the view only through the public PublishSubjects, where next carries
 * the activity class, redirectParameters the extras bundle, and state a string such as loading,
 * error, redirect or complete that says how to act on them. A refused login goes to
 * handleLoginException, which picks one of four outcomes: a set-password redirect, removal of the
 * local user, an offline-existence check, or a generic warning. The view must subscribe before
 * initialize runs, because initialize emits the first visibility flags and the ready state.
 */
package de.dortevo.university.mobile.languageapplication.ui.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginRequiresActionException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserOfflineAuthenticationException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.delete.UserDeleteObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.setpassword.SetPasswordActivity;
import de.dortevo.university.mobile.languageapplication.ui.signup.SignUpActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrableUsername;
import de.dortevo.university.mobile.languageapplication.validation.ValidationMode;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidUsernameException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingUsernameException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.jalvavo.instancefactory.Fi;

public class SignInViewModel extends BaseViewModel {
    /**
     * Held weakly so the view model does not keep the context alive; get() returns null once it
     * has been collected, and that result is what the login success paths hand to setLocale.
     */
    private final WeakReference<Context> context;

    private final UserObservable userObservable;
    private final UserDeleteObservable userDeleteObservable;
    private final UserLogObservable userLogObservable;
    private final LocaleManager localeManager;
    private final TeacherManager teacherManager;
    private final MainEntryManager mainEntryManager;
    private final AnalyticsEventManager analyticsEventManager;
    private final ValidateRegistrableUsername validateRegistrableUsername;
    private final ValidateRegistrablePassword validateRegistrablePassword;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final LocalPreferenceManager localPreferenceManager;
    private final MessageCenter messageCenter;
    private final LoginService loginService;
    private final SpotClient spotClient;
    private final RemoteConfig remoteConfig;

    /**
     * Set by initialize. When non-empty, a completed sign-in goes to TeacherMainActivity instead
     * of the main entry activity, and the value is copied into the redirect bundle under
     * qrCodeAddTeacherPermission.
     */
    private String addTeacherPermissionQrCode;

    /**
     * Emits ready, loading, error, navigate, navigateWithResult, redirect or complete. The
     * navigation and completion paths emit next before state, so an observer reacting to state has
     * already received the target class.
     */
    public final PublishSubject<String> state;
    /**
     * Receives FOCUS_USERNAME or FOCUS_PASSWORD when validate rejects the matching field.
     */
    public final PublishSubject<String> focus;
    /**
     * True only while the stored username is non-null and non-empty; the password never changes
     * it.
     */
    public final PublishSubject<Boolean> canLogin;
    /**
     * Extras for the next activity: a username bundle for set-password redirects, or the teacher
     * QR code bundle after a completed sign-in.
     */
    public final PublishSubject<Bundle> redirectParameters;
    /**
     * Carries the value of isLoggedInAtLeastOnce unchanged, so true means the device has a
     * recorded earlier login.
     */
    public final PublishSubject<Boolean> isFirstTimeLogin;
    /**
     * Activity class the view should open next, paired with the state that follows it.
     */
    public final PublishSubject<Class<? extends Activity>> next;
    /**
     * True when the spot client reports connections or the device has no network connection.
     */
    public final PublishSubject<Boolean> spotNetworkVisibility;

    /**
     * Filled once, by initialize, from the remote config value.
     */
    public final PublishSubject<Boolean> languageGlobeVisibility;

    /**
     * Written by the username and password setters, not by login. Only checkRemovedOnlineUser and
     * checkUserExistsOffline read these fields, so those checks see what was last typed rather
     * than the arguments given to login.
     */
    private String username;
    private String password;

    /** A failed check after a refused login: sign_in_error and the state "error". */
    private final Consumer<Throwable> signInFailed = new Consumer<Throwable>() {
        // Used as the error consumer for both steps of checkRemovedOnlineUser and for
        // checkUserExistsOffline, so any failure in those follow-up checks ends the same way.
        @Override
        public void accept(Throwable throwable) {
            messages.top.warning.onNext(
                    new ParameterizedMessage(
                            R.string.sign_in_error
                    )
            );
            state.onNext("error");
        }
    };

    /**
     * Values validate sends on focus to name the rejected field.
     */
    public static final String FOCUS_USERNAME = "username";
    public static final String FOCUS_PASSWORD = "password";

    /**
     * Stores the dependencies and creates fresh subjects. Nothing is emitted until initialize or
     * one of the action methods runs.
     */
    public SignInViewModel(
            UserObservable userObservable,
            UserDeleteObservable userDeleteObservable,
            UserLogObservable userLogObservable,
            LocaleManager localeManager,
            TeacherManager teacherManager,
            MainEntryManager mainEntryManager,
            AnalyticsEventManager analyticsEventManager,
            ValidateRegistrableUsername validateRegistrableUsername,
            ValidateRegistrablePassword validateRegistrablePassword,
            AvatarOfflineBundleObservable avatarOfflineBundleObservable,
            TemporaryDataKeeperManager temporaryDataKeeperManager,
            LocalPreferenceManager localPreferenceManager,
            LoginService loginService,
            MessageCenter messageCenter,
            SpotClient spotClient,
            RemoteConfig remoteConfig,
            Context context
    ) {
        this.context = new WeakReference<>(context);

        this.userObservable = userObservable;
        this.userDeleteObservable = userDeleteObservable;
        this.userLogObservable = userLogObservable;
        this.localeManager = localeManager;
        this.teacherManager = teacherManager;
        this.mainEntryManager = mainEntryManager;
        this.analyticsEventManager = analyticsEventManager;
        this.validateRegistrableUsername = validateRegistrableUsername;
        this.validateRegistrablePassword = validateRegistrablePassword;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.localPreferenceManager = localPreferenceManager;
        this.messageCenter = messageCenter;
        this.loginService = loginService;
        this.spotClient = spotClient;
        this.remoteConfig = remoteConfig;

        // PublishSubject does not replay. A value emitted before an observer subscribes is lost to
        // that observer, so the view must subscribe before calling initialize.
        this.state = PublishSubject.create();
        this.focus = PublishSubject.create();
        this.canLogin = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.isFirstTimeLogin = PublishSubject.create();
        this.next = PublishSubject.create();
        this.spotNetworkVisibility = PublishSubject.create();
        
        this.languageGlobeVisibility = PublishSubject.create();
    }

    public SignInViewModel() {
        this (
                Fi.get(UserObservable.class),
                Fi.get(UserDeleteObservable.class),
                Fi.get(UserLogObservable.class),
                Fi.get(LocaleManager.class),
                Fi.get(TeacherManager.class),
                Fi.get(MainEntryManager.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(ValidateRegistrableUsername.class),
                Fi.get(ValidateRegistrablePassword.class),
                Fi.get(AvatarOfflineBundleObservable.class),
                Fi.get(TemporaryDataKeeperManager.class),
                Fi.get(LocalPreferenceManager.class),
                Fi.get(LoginService.class),
                Fi.get(MessageCenter.class),
                Fi.get(SpotClient.class),
                Fi.get(RemoteConfig.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Stores the QR code first, so a later complete can pick the teacher activity. It then emits
     * the globe flag, starts watching spot connections, sets up spot messaging and wifi callbacks,
     * emits the first-login flag, and ends with ready.
     */
    public void initialize(String addTeacherPermissionQrCode) {
        this.addTeacherPermissionQrCode = addTeacherPermissionQrCode;

        languageGlobeVisibility.onNext(remoteConfig.languageGlobeVisibility());

        subscription(
                spotClient
                        .hasConnections()
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean hasConnections) {
                                        // Example: with hasConnections false and a connected
                                        // network, false is emitted; with no network connection,
                                        // true is emitted whatever hasConnections says.
                                        spotNetworkVisibility.onNext(hasConnections || !networkManager.isConnected());
                                        // The avatar bundle is attempted on each emission while
                                        // the spot client is connected. avatarOfflineBundle itself
                                        // skips the install once a fetch has succeeded.
                                        if (spotClient.isConnected()) {
                                            avatarOfflineBundle();
                                        }
                                    }
                                }
                        )
        );

        checkForSpotMessages();
        registerSpotWifiChangesCallbacks();

        initializeFirstTimeLogin();

        // Emitted last, after every initial flag has been sent.
        state.onNext("ready");
    }

    /**
     * Plain forward navigation to sign-up; the state navigate distinguishes it from the redirect
     * cases.
     */
    public void register() {
        next.onNext(SignUpActivity.class);
        state.onNext("navigate");
    }

    public void spotClientSettings() {
        next.onNext(SpotClientSettingsActivity.class);
        state.onNext("navigate");
    }

    /**
     * Target comes from mainEntryManager at call time, not from a fixed class.
     */
    public void home() {
        next.onNext(mainEntryManager.getMainActivity());
        state.onNext("redirect");
    }

    /**
     * The no-argument overload reopens SignInActivity with the redirect state, unlike the
     * two-argument login that authenticates.
     */
    public void login() {
        next.onNext(SignInActivity.class);
        state.onNext("redirect");
    }

    /**
     * navigateWithResult marks that a result is expected back from password recovery.
     */
    public void forgotPassword() {
        next.onNext(PasswordRecoveryActivity.class);
        state.onNext("navigateWithResult");
    }

    /**
     * Password login. Local validation runs before any network call, and every outcome ends in a
     * state emission, except when the log step completes empty.
     */
    public void login(final String username, String password) {
        // Emitted before validation, so a rejected field immediately replaces loading with error.
        state.onNext("loading");

        if (!validate(username, password)) {
            return;
        }

        // The chain logs an access entry, ACCESS_ONLINE or ACCESS_OFFLINE depending on isOnline at
        // that moment, and then re-emits the same user. An error from either step goes to
        // handleLoginException with the typed username. If logOnly completes without a value, the
        // Maybe ends empty and neither consumer runs.
        subscription(
                loginService.login(username, password)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                return userLogObservable
                                        .logOnly(
                                                user.userId,
                                                isOnline() ? "ACCESS_ONLINE" : "ACCESS_OFFLINE",
                                                null
                                        )
                                        .flatMap(new Function<UserLog, MaybeSource<User>>() {
                                            @Override
                                            public MaybeSource<User> apply(UserLog userLog) {
                                                return Maybe.just(user);
                                            }
                                        });
                            }
                        })
                        .subscribe(
                                new Consumer<User>() {
                                    @Override
                                    public void accept(User user) {
                                        // Locale is set from the user's language preference,
                                        // falling back to en, before analytics and complete run.
                                        localeManager.setLocale(
                                                context.get(),
                                                getLanguage(user)
                                        );
                                        analyticsEventManager.addToQueue(
                                                new AnalyticsEventManager.AnalyticEvent.SignInEvent()
                                        );
                                        // Hands over to complete, which sets teacher mode and
                                        // decides the final destination.
                                        complete(user);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        handleLoginException(username, throwable);
                                    }
                                }
                        )
        );
    }

    /**
     * Opens the QR scanner expecting a result. A scanned key comes back through the String
     * overload below.
     */
    public void loginWithAuthenticationKey() {
        next.onNext(QrCodeScanActivity.class);
        state.onNext("navigateWithResult");
    }

    /**
     * Same log-then-complete chain as password login, but with no local validation. Errors are
     * passed on with a null username, so a SET_PASSWORD redirect from this path carries a null
     * username in its bundle.
     */
    public void loginWithAuthenticationKey(String authenticationKey) {
        state.onNext("loading");

        subscription(
                loginService.loginKey(authenticationKey)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                return userLogObservable
                                        .logOnly(
                                                user.userId,
                                                isOnline() ? "ACCESS_ONLINE" : "ACCESS_OFFLINE",
                                                null
                                        )
                                        .flatMap(new Function<UserLog, MaybeSource<User>>() {
                                            @Override
                                            public MaybeSource<User> apply(UserLog userLog) {
                                                return Maybe.just(user);
                                            }
                                        });
                            }
                        })
                        .subscribe(
                                new Consumer<User>() {
                                    @Override
                                    public void accept(User user) {
                                        localeManager.setLocale(
                                                context.get(),
                                                getLanguage(user)
                                        );
                                        analyticsEventManager.addToQueue(
                                                new AnalyticsEventManager.AnalyticEvent.SignInEvent()
                                        );
                                        complete(user);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        handleLoginException(null, throwable);
                                    }
                                }
                        )
        );
    }

    /**
     * Besides storing the value, this drives canLogin: null or "" emits false, anything else emits
     * true.
     */
    public void username(String username) {
        this.username = username;

        if (username != null && !username.isEmpty()) {
            canLogin.onNext(true);
        } else {
            canLogin.onNext(false);
        }
    }

    /**
     * Only stores the value; checkRemovedOnlineUser reads it when a login is refused as
     * UNAUTHORIZED.
     */
    public void password(String password) {
        this.password = password;
    }

    /**
     * Finishes a successful login. The log lookup below decides whether one more user message is
     * queued, and both of its outcomes end in the same redirect.
     */
    private void complete(User user) {
        // Queued on every successful sign-in, before teacher mode is set.
        messageCenter.user.queue(2);

        teacherManager.setTeacherMode(user);

        // Reads the user's last ACCESS_ONLINE log entry to judge how long ago the last online
        // access was.
        subscription(
                userLogObservable
                        .logFor(user.userId, "ACCESS_ONLINE")
                        .subscribe(
                                new Consumer<UserLog>() {
                                    @Override
                                    public void accept(UserLog userLog) {
                                        // last online access is about half a year ago or older
                                        if (!userLog.isEmpty() && new Date().getTime() - userLog.updatedAt.getTime() >= 15778800000L) {
                                            messageCenter.user.queue(3);
                                        }
                                        // The bundle and activity class are emitted before
                                        // complete, so they are available when the state arrives.
                                        redirectParameters.onNext(ensureConditionalRedirectBundleParameters());
                                        next.onNext(ensureNextMainActivity());
                                        state.onNext("complete");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // The error path makes the same three emissions, so a
                                        // failed log lookup never blocks the sign-in itself.
                                        redirectParameters.onNext(ensureConditionalRedirectBundleParameters());
                                        next.onNext(ensureNextMainActivity());
                                        state.onNext("complete");
                                    }
                                }
                        )
        );
    }

    /**
     * Checks the username first and then the password. The first failure emits its message, the
     * error state and the focus target, in that order, and returns false, so each attempt reports
     * at most one problem.
     */
    private boolean validate(final String username, String password) {
        try {
            validateRegistrableUsername.validate(username);
        } catch (MissingUsernameException e) {
            messages.top.error.onNext(
                    new ParameterizedMessage(
                            R.string.sign_in_username_missing
                    )
            );
            state.onNext("error");
            focus.onNext(FOCUS_USERNAME);
            return false;
        } catch (InvalidUsernameException e) {
            messages.top.error.onNext(
                    new ParameterizedMessage(
                            R.string.sign_in_username_incorrect
                    )
            );
            state.onNext("error");
            focus.onNext(FOCUS_USERNAME);
            return false;
        }

        try {
            // Strong mode applies to sign-in too. Any InvalidPasswordException is reported with
            // password_too_short, whichever rule raised it.
            validateRegistrablePassword.validate(password, ValidationMode.Strong);
        } catch (MissingPasswordException e) {
            messages.top.error.onNext(
                    new ParameterizedMessage(
                            R.string.sign_in_password_missing
                    )
            );
            state.onNext("error");
            focus.onNext(FOCUS_PASSWORD);
            return false;
        } catch (InvalidPasswordException e) {
            messages.top.error.onNext(
                    new ParameterizedMessage(
                            R.string.password_too_short
                    )
            );
            state.onNext("error");
            focus.onNext(FOCUS_PASSWORD);
            return false;
        }

        return true;
    }

    private void initializeFirstTimeLogin() {
        isFirstTimeLogin.onNext(
                localPreferenceManager.isLoggedInAtLeastOnce()
        );
    }

    /**
     * Example: a language of de returns de, while a null user, null preferences, or a null or ""
     * language all return en.
     */
    private String getLanguage(User user) {
        if (
                user != null &&
                        user.preferences != null &&
                        user.preferences.language != null &&
                        !user.preferences.language.isEmpty()
        ) {
            return user.preferences.language;
        } else {
            return "en";
        }
    }

    /**
     * Follow-up for an UNAUTHORIZED refusal. It confirms the stored credentials with the delete
     * check, deletes the matching local user, warns, and after a delay restarts at the splash
     * screen. A failure at either of the first two steps ends in signInFailed.
     */
    private void checkRemovedOnlineUser() {
        subscription(
                userDeleteObservable
                        .confirm(username, password)
                        .subscribe(
                                new Consumer<User>() {
                                    @Override
                                    public void accept(User user) {
                                        subscription(
                                                userObservable
                                                        .delete(user)
                                                        .subscribe(
                                                                new Consumer<User>() {
                                                                    @Override
                                                                    public void accept(User user) {
                                                                        messages.top.warning.onNext(
                                                                                new ParameterizedMessage(
                                                                                        R.string.sign_in_user_deleted_locally
                                                                                )
                                                                        );

                                                                        // The warning stays up for 5000 ms before the
                                                                        // redirect. Success and error of the timer both lead
                                                                        // to SplashScreenActivity with complete.
                                                                        subscription(
                                                                                Maybe
                                                                                        .just(true)
                                                                                        .delay(5000, TimeUnit.MILLISECONDS)
                                                                                        .subscribe(
                                                                                                new Consumer<Boolean>() {
                                                                                                    @Override
                                                                                                    public void accept(Boolean aBoolean) {
                                                                                                        next.onNext(SplashScreenActivity.class);
                                                                                                        state.onNext("complete");
                                                                                                    }
                                                                                                },
                                                                                                new Consumer<Throwable>() {
                                                                                                    @Override
                                                                                                    public void accept(Throwable throwable) {
                                                                                                        next.onNext(SplashScreenActivity.class);
                                                                                                        state.onNext("complete");
                                                                                                    }
                                                                                                }
                                                                                        )
                                                                        );
                                                                    }
                                                                },
                                                                signInFailed
                                                        )
                                        );
                                    }
                                },
                                signInFailed
                        )
        );
    }

    /**
     * Follow-up for an offline authentication failure. The message says whether the username
     * exists locally (sign_in_error_local) or not (sign_in_error_remote), and both end in the
     * error state.
     */
    private void checkUserExistsOffline() {
        subscription(
                userObservable
                        .hasUser(username)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean exists) {
                                        if (exists) {
                                            messages.top.warning.onNext(
                                                    new ParameterizedMessage(
                                                            R.string.sign_in_error_local
                                                    )
                                            );
                                            state.onNext("error");
                                        } else {
                                            messages.top.warning.onNext(
                                                    new ParameterizedMessage(
                                                            R.string.sign_in_error_remote
                                                    )
                                            );
                                            state.onNext("error");
                                        }
                                    }
                                },
                                signInFailed
                        )
        );
    }

    /**
     * Checked in a fixed order: a required action first, then offline authentication, then a
     * generic warning. The username is used only for the set-password bundle and may be null on
     * the key-login path.
     */
    private void handleLoginException(final String username, Throwable throwable) {
        if (ExceptionChecker.exists(throwable, UserLoginRequiresActionException.class)) {
            UserLoginRequiresActionException exception = ExceptionChecker.getFirst(throwable, UserLoginRequiresActionException.class);

            String action = exception.getAction();

            if (action.equals("SET_PASSWORD")) {
                try {
                    // The token is read from the action's JSON parameters. A missing token key
                    // makes getString throw JSONException, which ends in the generic warning. The
                    // token is stored before any emission happens.
                    temporaryDataKeeperManager.setPasswordSetToken(exception.getParameters().getString("token"));

                    redirectParameters.onNext(ensureUsernameBundle(username));
                    next.onNext(SetPasswordActivity.class);
                    state.onNext("redirect");
                } catch (JSONException e) {
                    messages.top.warning.onNext(
                            new ParameterizedMessage(
                                    R.string.sign_in_error
                            )
                    );
                    state.onNext("error");
                }
            } else if (action.equals("USE_PASSWORD_TOKEN")) {
                // Depends on a token stored by an earlier SET_PASSWORD response; without one the
                // attempt ends in error.
                if (temporaryDataKeeperManager.hasPasswordSetToken()) {
                    redirectParameters.onNext(ensureUsernameBundle(username));
                    next.onNext(SetPasswordActivity.class);
                    state.onNext("redirect");
                } else {
                    messages.top.warning.onNext(
                            new ParameterizedMessage(
                                    R.string.sign_in_error
                            )
                    );
                    state.onNext("error");
                }
            } else if (action.equals("UNAUTHORIZED")) {
                // No state is emitted here. The view stays in loading until checkRemovedOnlineUser
                // reaches an outcome.
                checkRemovedOnlineUser();
            } else {
                // Any action string other than the three handled above gets the generic warning.
                messages.top.warning.onNext(
                        new ParameterizedMessage(
                                R.string.sign_in_error
                        )
                );
                state.onNext("error");
            }
        } else if (ExceptionChecker.exists(throwable, UserOfflineAuthenticationException.class)) {
            checkUserExistsOffline();
        } else {
            messages.top.warning.onNext(
                    new ParameterizedMessage(
                            R.string.sign_in_error
                    )
            );
            state.onNext("error");
        }
    }

    /**
     * Installs the avatar offline bundle at most until one install succeeds. The result is not
     * used by this class.
     */
    private void avatarOfflineBundle() {
        subscription(
                (
                        temporaryDataKeeperManager.hasFetchedAvatarOfflineBundle() ?
                                Maybe.just(Boolean.TRUE) :
                                avatarOfflineBundleObservable
                                        .installAvatarOfflineBundle(
                                                Users.fakeAnonymous()
                                        )
                                        .doOnSuccess(new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) throws Throwable {
                                                temporaryDataKeeperManager.setHasFetchedAvatarOfflineBundle(true);
                                            }
                                        })
                ).subscribe(
                        new Consumer<Boolean>() {

                            // Both outcomes are ignored here; a failure only leaves the fetched
                            // flag unset.
                            @Override
                            public void accept(Boolean aBoolean) {

                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {

                            }
                        }
                )
        );
    }

    /**
     * Always puts the key, even when the username is null on the key-login path.
     */
    private Bundle ensureUsernameBundle(String username) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        return bundle;
    }

    /**
     * The key is present even when no QR code was given; its value is then whatever initialize
     * stored, null included.
     */
    private Bundle ensureConditionalRedirectBundleParameters() {
        Bundle bundle = new Bundle();
        bundle.putString("qrCodeAddTeacherPermission", addTeacherPermissionQrCode);
        return bundle;
    }

    /**
     * A non-empty QR code returns TeacherMainActivity. A null or "" code falls back to the main
     * entry activity.
     */
    private Class<? extends AppCompatActivity> ensureNextMainActivity() {
        if (addTeacherPermissionQrCode != null && !addTeacherPermissionQrCode.isEmpty()) {
            return TeacherMainActivity.class;
        }

        return mainEntryManager.getMainActivity();
    }
}
