/*
 * Drives a sign-up screen by publishing to public PublishSubjects the view subscribes to: state
 * strings, focus targets, whether registering is enabled, activities to open and the parameters
 * for them. register validates the input locally first, then asks the server whether the username
 * is free, then whether the email is free if one was given, and only then calls registerPersonal.
 * Each failing step publishes a message to messages.top and the state "error". The username,
 * password and terms setters keep their own copies, used only to recompute canRegister. A
 * PublishSubject delivers only to current subscribers, so the view must subscribe before calling
 * initialize or any action, or it misses those emissions.
 */
package de.dortevo.university.mobile.languageapplication.ui.signup;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.tools.RequestFailedAnalyzer;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAlreadyExistsException;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity;
import de.dortevo.university.mobile.languageapplication.validation.ValidateEmail;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrableUsername;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidEmailException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidUsernameException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingEmailException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingUsernameException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.PasswordNoMatchException;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class SignUpViewModel
    extends BaseViewModel {

    private final AnalyticsEventManager analyticsEventManager;

    /**
     * Supplies the server-side username and email availability checks and the registration call
     * itself.
     */
    private final UserAuthenticationObservable userAuthenticationObservable;

    private final ValidateRegistrableUsername validateRegistrableUsername;
    private final ValidateRegistrablePassword validateRegistrablePassword;
    private final ValidateEmail validateEmail;
    private final SpotClient spotClient;
    private final MainEntryManager mainEntryManager;
    private final LocalPreferenceManager localPreferenceManager;

    /**
     * States emitted by this class are "ready", "loading", "error", "redirect", "navigate" and
     * "complete".
     */
    public final PublishSubject<String>                                         state;
    /**
     * Carries one of the FOCUS_ constants naming the input the view should focus after a
     * validation failure.
     */
    public final PublishSubject<String>                                         focus;
    /**
     * Recomputed on every username, password or terms change, even when the result is unchanged.
     */
    public final PublishSubject<Boolean>                                        canRegister;
    /**
     * Activity class the view should open next; for document pages, redirectParameters is emitted
     * first.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>>             next;
    public final PublishSubject<Map<String, Serializable>>                      redirectParameters;
    /**
     * Mirrors the value emitted by spotClient.hasConnections.
     */
    public final PublishSubject<Boolean>                                        spotOn;

    /**
     * Focus keys published on focus; the view matches these exact strings.
     */
    public static final String FOCUS_USERNAME = "username";
    public static final String FOCUS_PASSWORD = "password";
    public static final String FOCUS_CONFIRM_PASSWORD = "confirm_password";
    public static final String FOCUS_EMAIL = "email";
    public static final String FOCUS_TERMS_AND_CONDITIONS = "terms_and_conditions";

    /**
     * Tracked only for canRegister; register works on its own arguments, not on these fields.
     */
    private String username;
    private String password;
    private boolean termsAndConditions;

    /**
     * Builds one fresh set of subjects per instance, so two view models never share a stream.
     */
    public SignUpViewModel(
        final AnalyticsEventManager analyticsEventManager,
        final UserAuthenticationObservable userAuthenticationObservable,
        final ValidateRegistrableUsername validateRegistrableUsername,
        final ValidateRegistrablePassword validateRegistrablePassword,
        final ValidateEmail validateEmail,
        final SpotClient spotClient,
        final MainEntryManager mainEntryManager,
        final LocalPreferenceManager localPreferenceManager
    ) {
        this.analyticsEventManager = analyticsEventManager;

        this.userAuthenticationObservable = userAuthenticationObservable;

        this.validateRegistrableUsername = validateRegistrableUsername;

        this.validateRegistrablePassword = validateRegistrablePassword;

        this.validateEmail = validateEmail;

        this.spotClient = spotClient;

        this.mainEntryManager = mainEntryManager;
        this.localPreferenceManager = localPreferenceManager;

        this.state = PublishSubject.create();
        this.focus = PublishSubject.create();
        this.canRegister = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.spotOn = PublishSubject.create();
    }

    /**
     * Resolves every collaborator through Fi.get in the same order as the injecting constructor.
     */
    public SignUpViewModel() {
        this(
            Fi.get(AnalyticsEventManager.class),
            Fi.get(UserAuthenticationObservable.class),
            Fi.get(ValidateRegistrableUsername.class),
            Fi.get(ValidateRegistrablePassword.class),
            Fi.get(ValidateEmail.class),
            Fi.get(SpotClient.class),
            Fi.get(MainEntryManager.class),
            Fi.get(LocalPreferenceManager.class));
    }

    public void initialize() {
        // The subscription is handed to the base class via subscription so it is held with the
        // view model's other subscriptions.
        subscription(spotClient
            .hasConnections()
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean hasConnections) {
                    spotOn.onNext(hasConnections);
                }
            }));

        registerSpotWifiChangesCallbacks();

        // Emitted last, after the connection subscription and the Wi-Fi callbacks are set up.
        state.onNext("ready");
    }

    public void register(
        final String username,
        final String password,
        final String confirmPassword,
        final String email,
        final Boolean termsAndConditions
    ) {
        // Emitted before validation; a validation failure then follows it with "error", so the
        // view always leaves the loading state.
        state.onNext("loading");

        // On false, validate has already published the message, "error" and the focus target, so
        // nothing more is needed here.
        if (!validate(username, password, confirmPassword, email, termsAndConditions)) {
            return;
        }

        subscription(userAuthenticationObservable
            .usernameAvailable(username)
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean available) {
                    if (available) {
                        // An empty email skips the email availability request. For example, email
                        // "" with a free username goes straight to registration, because
                        // validation treats a missing email as allowed.
                        if (!email.isEmpty()) {
                            subscription(userAuthenticationObservable
                                .emailAvailable(email)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(final Boolean available) {
                                        if (available) {
                                            validToDoRegistration(username, password, email);
                                        } else {
                                            messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_email_already_exists));
                                            state.onNext("error");
                                        }
                                    }
                                }));
                        } else {
                            validToDoRegistration(username, password, email);
                        }
                    } else {
                        // A taken username stops the chain before any email check or registration
                        // request is sent.
                        messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_user_already_exists));
                        state.onNext("error");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                    // A not-implemented response gets an info message instead of an error.
                    // Otherwise the connection state picks between the generic error and a warning
                    // about the remote side.
                    if (RequestFailedAnalyzer.isNotImplemented(throwable)) {
                        messages.top.infoCelebration.onNext(new ParameterizedMessage(R.string.sign_up_user_not_implemented));
                    } else if (isConnected()) {
                        messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_error));
                    } else {
                        messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_error_remote));
                    }

                    state.onNext("error");
                }
            }));
    }

    public void termsAndConditions() {
        // Values must be Serializable; the string resource id is autoboxed to Integer.
        redirectParameters.onNext(new HashMap<String, Serializable>() {
            {
                put("title", R.string.student_center_terms_and_conditions);
                put("contentType", "web");
                put("url", "https://languages.example/legal/terms");
            }
        });
        // The parameters are published before next, so a view that reacts to next already holds
        // them.
        next.onNext(DocumentActivity.class);
        state.onNext("redirect");
    }

    public void privacyPolicy() {
        redirectParameters.onNext(new HashMap<String, Serializable>() {
            {
                put("title", R.string.student_center_privacy_policy);
                put("contentType", "web");
                // The privacy policy address is looked up in Settings under the "default" key,
                // unlike the terms page, whose address is fixed here.
                put("url", Settings.documentPrivacyPolicyUrl.get("default"));
            }
        });
        next.onNext(DocumentActivity.class);
        state.onNext("redirect");
    }

    public void login() {
        next.onNext(SignInActivity.class);
        state.onNext("redirect");
    }

    public void home() {
        // The target activity is chosen by mainEntryManager rather than fixed.
        next.onNext(mainEntryManager.getMainActivity());
        state.onNext("redirect");
    }

    public void spotClientSettings() {
        next.onNext(SpotClientSettingsActivity.class);
        // Uses "navigate" instead of "redirect", so the view can treat opening the settings screen
        // differently.
        state.onNext("navigate");
    }

    /**
     * Each setter stores its value and immediately republishes canRegister.
     */
    public void username(final String username) {
        this.username = username;

        validateCanRegister();
    }

    public void password(final String password) {
        this.password = password;

        validateCanRegister();
    }

    public void termsAndConditions(final boolean termsAndConditions) {
        this.termsAndConditions = termsAndConditions;

        validateCanRegister();
    }

    /**
     * Runs only after every check has passed. On success it queues an analytics event, marks the
     * device as having logged in, shows a success message with the username and moves to
     * MainActivity with "complete".
     */
    private void validToDoRegistration(
        final String username,
        final String password,
        final String email
    ) {
        subscription(userAuthenticationObservable
            .registerPersonal(username, password, email)
            .subscribe(new Consumer<User>() {
                @Override
                public void accept(final User user) {
                    // The analytics event depends on whether an email was supplied: a non-empty
                    // email yields SignUpWithEmailEvent, and an empty one yields SignUpEvent.
                    if (email != null && !email.isEmpty()) {
                        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SignUpWithEmailEvent());
                    } else {
                        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SignUpEvent());
                    }

                    localPreferenceManager.setLoggedInAtLeastOnce();

                    // The username is passed as the format argument of the success string.
                    messages.top.success.onNext(new ParameterizedMessage(R.string.sign_up_success, new Object[] { username }));
                    next.onNext(MainActivity.class);
                    state.onNext("complete");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                    // A UserAlreadyExistsException found by ExceptionChecker.isLast gets the same
                    // warning as a failed availability check. In the offline case, this path uses
                    // the error channel rather than a warning.
                    if (ExceptionChecker.isLast(throwable, UserAlreadyExistsException.class)) {
                        messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_user_already_exists));
                    } else if (isConnected()) {
                        messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_error));
                    } else {
                        messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_error_remote));
                    }

                    state.onNext("error");
                }
            }));
    }

    /**
     * Field checks run before the terms check, so a field error takes precedence over unaccepted
     * terms.
     */
    private boolean validate(
        final String username,
        final String password,
        final String confirmPassword,
        final String email,
        final Boolean termsAndConditions
    ) {
        if (!validate(username, password, confirmPassword, email)) {
            return false;
        }

        if (!termsAndConditions) {
            messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_terms_and_conditions_not_accepted));
            state.onNext("error");
            // Focuses the terms control so the user sees which input blocks registration.
            focus.onNext(FOCUS_TERMS_AND_CONDITIONS);

            return false;
        }

        return true;
    }

    /**
     * Checks run in a fixed order (username, password pair, email), and the first failure stops
     * the rest. For example, a missing username together with mismatched passwords yields only the
     * missing-username message, with focus on the username.
     */
    public boolean validate(
        final String username,
        final String password,
        final String confirmPassword,
        final String email
    ) {
        try {
            validateRegistrableUsername.validate(username);
        } catch (final MissingUsernameException exception) {
            // Missing and invalid usernames both focus the username field but show different
            // messages.
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_username_missing));
            state.onNext("error");
            focus.onNext(FOCUS_USERNAME);

            return false;
        } catch (final InvalidUsernameException exception) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_username_incorrect));
            state.onNext("error");
            focus.onNext(FOCUS_USERNAME);

            return false;
        }

        try {
            // Validates the password together with its confirmation.
            validateRegistrablePassword.validate(password, confirmPassword);
        } catch (final PasswordNoMatchException exception) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_password_no_match));
            state.onNext("error");
            // A mismatch focuses the confirmation field, while a missing or invalid password
            // focuses the password field itself.
            focus.onNext(FOCUS_CONFIRM_PASSWORD);

            return false;
        } catch (final MissingPasswordException exception) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_password_missing));
            state.onNext("error");
            focus.onNext(FOCUS_PASSWORD);

            return false;
        } catch (final InvalidPasswordException exception) {
            // An invalid password is reported with the password-too-short message.
            messages.top.error.onNext(new ParameterizedMessage(R.string.password_too_short));
            state.onNext("error");
            focus.onNext(FOCUS_PASSWORD);

            return false;
        }

        try {
            // An empty email is accepted because MissingEmailException is swallowed, but a
            // malformed one fails.
            validateEmail.validate(email);
        } catch (final MissingEmailException exception) {
            // email is optional
        } catch (final InvalidEmailException exception) {
            // An invalid email is shown as a warning, whereas username and password failures use
            // the error channel.
            messages.top.warning.onNext(new ParameterizedMessage(R.string.sign_up_email_invalid));
            state.onNext("error");
            focus.onNext(FOCUS_EMAIL);

            return false;
        }

        return true;
    }

    /**
     * Enables registering only when the terms are accepted and both username and password are
     * non-null and non-empty. Email and the password confirmation are not considered. For example,
     * username "a", password "" and terms true give false, and typing one password character then
     * gives true.
     */
    private void validateCanRegister() {
        if (
            termsAndConditions &&
            username != null &&
            !username.isEmpty() &&
            password != null &&
            !password.isEmpty()
        ) {
            canRegister.onNext(true);
        } else {
            canRegister.onNext(false);
        }
    }

}
