/*
 * Changes the signed-in user's email address. editEmail() publishes loading and checks the new
 * email and the password locally. Only if both checks pass does it look up the active user and ask
 * the authentication layer to update the email. Each failure publishes a message on the top error
 * channel and then error on state; a successful update publishes complete. The view follows this
 * through the state subject, which does not replay, so it must subscribe before calling
 * editEmail().
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.validation.ValidateEmail;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidationMode;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidEmailException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingEmailException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class EditEmailViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;

    private final ValidateEmail validateEmail;
    private final ValidateRegistrablePassword validateRegistrablePassword;

    public final PublishSubject<String> state;

    /**
     * Takes its collaborators directly; the no-argument constructor below supplies each one
     * through Fi.get.
     */
    public EditEmailViewModel(
        final UserObservable _userObservable,
        final UserAuthenticationObservable _userAuthenticationObservable,
        final ValidateEmail _validateEmail,
        final ValidateRegistrablePassword _validateRegistrablePassword
    ) {
        this.userObservable = _userObservable;
        this.userAuthenticationObservable = _userAuthenticationObservable;

        this.validateEmail = _validateEmail;
        this.validateRegistrablePassword = _validateRegistrablePassword;

        this.state = PublishSubject.create();
    }
    public EditEmailViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(UserAuthenticationObservable.class),
            Fi.get(ValidateEmail.class),
            Fi.get(ValidateRegistrablePassword.class)
        );
    }

    /**
     * The password is sent along with the new email, so it must pass the password check here even
     * though only the email changes.
     */
    public void editEmail(final String email, final String password) {
        state.onNext("loading");

        // validate has already published its own message and error state, so returning here needs
        // no further output, and no network work starts for invalid input.
        if (!validate(email, password)) {
            return;
        }

        subscription(
            userObservable
                .fetchActive()
                .flatMap(new Function<User, MaybeSource<User> >() {
                    @Override
                    public MaybeSource<User> apply(User user) {
                        // The update request combines the active user's id and username with the
                        // typed password and new email, so only those last two come from input.
                        return userAuthenticationObservable.updateEmail(
                            user,
                            new RegistrableUser(
                                user.userId,
                                user.username,
                                password,
                                email
                            )
                        );
                    }
                })
                .subscribe(
                    new Consumer<User>() {
                        @Override
                        public void accept(User user) {
                            state.onNext("complete");
                        }
                    },
                    new Consumer<Throwable>() {
                        // Any failure in the lookup or the update, whatever its cause, shows the
                        // same edit-email-failed message.
                        @Override
                        public void accept(Throwable _throwable) {
                            messages.top.error.onNext(
                                new ParameterizedMessage(
                                    R.string.user_profile_edit_email_failed
                                )
                            );
                            state.onNext("error");
                        }
                    }
                )
        );
    }

    /**
     * Checks run in order and stop at the first failure, so only one message is shown. The email
     * is checked before the password, and the password is checked in Strong mode.
     */
    private boolean validate(
        final String email,
        final String password
    ) {
        try {
            validateEmail.validate(email);
        } catch (MissingEmailException _missingEmailException) {
            messages.top.error.onNext(
                new ParameterizedMessage(
                    R.string.sign_up_email_required
                )
            );
            state.onNext("error");

            return false;
        } catch (InvalidEmailException _invalidEmailException) {
            messages.top.error.onNext(
                new ParameterizedMessage(
                    R.string.sign_up_email_invalid
                )
            );
            state.onNext("error");

            return false;
        }

        try {
            validateRegistrablePassword.validate(password, ValidationMode.Strong);
        } catch (MissingPasswordException _missingPasswordException) {
            messages.top.error.onNext(
                new ParameterizedMessage(
                    R.string.sign_up_password_required
                )
            );
            state.onNext("error");

            return false;
        } catch (InvalidPasswordException _invalidPasswordException) {
            messages.top.error.onNext(
                new ParameterizedMessage(
                    R.string.password_too_short
                )
            );
            state.onNext("error");

            return false;
        }

        return true;
    }
}
