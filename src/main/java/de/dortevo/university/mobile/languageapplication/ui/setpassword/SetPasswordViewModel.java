/*
 * Drives the set-password screen. It checks that a password-set token is held, validates the
 * entered password pair, then sets the password and logs in through LoginService. Progress goes
 * out on state as "loading", then "ready", "complete" or "error". Destinations go out on next, and
 * failures appear as top error messages. Separately, each keystroke passed to password or
 * confirmPassword recomputes canSet, which the view can use to enable its submit control without
 * running the full validation.
 */
package de.dortevo.university.mobile.languageapplication.ui.setpassword;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidationMode;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class SetPasswordViewModel extends BaseViewModel {

    private final ValidateRegistrablePassword validateRegistrablePassword;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final MessageCenter messageManager;
    private final LoginService loginService;
    public final PublishSubject<String> state;
    /**
     * Latest field inputs, null until the view first reports them; they feed only canSet, not set.
     */
    private String currentPassword;
    private String currentConfirmPassword;
    public final PublishSubject<Boolean> canSet;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;

    public SetPasswordViewModel() {
        // The four-argument constructor lets a caller pass the collaborators in directly.
        this(
                Fi.get(ValidateRegistrablePassword.class),
                Fi.get(TemporaryDataKeeperManager.class),
                Fi.get(LoginService.class),
                Fi.get(MessageCenter.class)
        );
    }

    public SetPasswordViewModel(final ValidateRegistrablePassword validateRegistrablePassword, final TemporaryDataKeeperManager temporaryDataKeeperManager, final LoginService loginService, final MessageCenter messageManager) {
        this.validateRegistrablePassword = validateRegistrablePassword;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.messageManager = messageManager;
        this.loginService = loginService;

        this.state = PublishSubject.create();
        this.canSet = PublishSubject.create();
        this.next = PublishSubject.create();
    }

    public void initialize() {
        state.onNext("loading");

        // Without a token the user goes to sign-in and the state ends as "complete", so "ready" is
        // never emitted.
        if (temporaryDataKeeperManager.hasPasswordSetToken()) {
            state.onNext("ready");
        } else {
            next.onNext(SignInActivity.class);
            state.onNext("complete");
        }
    }

    /**
     * "loading" is emitted before validation. A validation failure then emits "error" and returns
     * without calling the login service.
     */
    public void set(final String username, final String password, final String confirmPassword) {
        state.onNext("loading");

        if (!validate(password, confirmPassword)) {
            return;
        }

        // On success a MainActivity navigation and "complete" follow; any error in the stream
        // yields the set-password-failed message and "error".
        final Disposable disposable = loginService
                .setPasswordAndLogin(username, password)
                .subscribe((user) -> {
                    messageManager.user.queue(1);
                    next.onNext(MainActivity.class);
                    state.onNext("complete");
                }, (error) -> {
                    messages.top.error.onNext(new ParameterizedMessage(R.string.set_password_failed));
                    state.onNext("error");
                });
        // Registered with the base class so the base class can keep track of the pending call.
        subscription(disposable);
    }

    public void password(String password) {
        this.currentPassword = password;
        validateCanSet();
    }

    public void confirmPassword(String password) {
        this.currentConfirmPassword = password;
        validateCanSet();
    }

    /**
     * Match is checked before strength. For "abc" and "abd" only the mismatch message appears, and
     * the Strong check never runs. password must be non-null, since equals is called on it. A null
     * password throws NullPointerException instead of being reported.
     */
    private boolean validate(final String password, final String confirmPassword) {
        if (!password.equals(confirmPassword)) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.set_password_password_should_match));
            state.onNext("error");
            return false;
        }

        try {
            // Only the two caught exception types become messages; anything else thrown here
            // propagates out of set.
            validateRegistrablePassword.validate(password, ValidationMode.Strong);
        } catch (MissingPasswordException e) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_password_required));
            state.onNext("error");
            return false;
        } catch (InvalidPasswordException e) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.password_too_short));
            state.onNext("error");
            return false;
        }

        return true;
    }

    /**
     * True only when both inputs are non-null and non-empty. It neither compares them nor checks
     * strength, so "a" and "b" enable setting, and set then rejects them as a mismatch.
     */
    private void validateCanSet() {
        final boolean canSet = currentPassword != null
                && !currentPassword.isEmpty()
                && currentConfirmPassword != null
                && !currentConfirmPassword.isEmpty();

        this.canSet.onNext(canSet);
    }
}
