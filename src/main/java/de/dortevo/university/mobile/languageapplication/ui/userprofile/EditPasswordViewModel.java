/*
 * Changes the signed-in user's password. editPassword() publishes loading and checks the new
 * password and its confirmation locally. It then looks up the active user and sends the old and
 * new passwords to the authentication layer. Each local or remote failure publishes a message on
 * the top error channel followed by error on state; success publishes complete. state is a
 * PublishSubject, so the view must subscribe before calling editPassword().
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidationMode;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class EditPasswordViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;

    private final ValidateRegistrablePassword validateRegistrablePassword;

    public final PublishSubject<String> state;

    /**
     * Takes its collaborators directly; the no-argument constructor below supplies each one
     * through Fi.get.
     */
    public EditPasswordViewModel(
        final UserObservable _userObservable,
        final UserAuthenticationObservable _userAuthenticationObservable,
        final ValidateRegistrablePassword _validateRegistrablePassword
    ) {
        this.userObservable = _userObservable;
        this.userAuthenticationObservable = _userAuthenticationObservable;

        this.validateRegistrablePassword = _validateRegistrablePassword;

        this.state = PublishSubject.create();
    }
    public EditPasswordViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(UserAuthenticationObservable.class),
            Fi.get(ValidateRegistrablePassword.class)
        );
    }

    /**
     * Only the new password and its confirmation are checked here; the old password goes unchecked
     * into the update request.
     */
    public void editPassword(final String oldPassword, final String newPassword, final String confirmPassword) {
        state.onNext("loading");

        // On failure, validate has already published its message and error state.
        if (!validate(newPassword, confirmPassword)) {
            return;
        }

        subscription(
            userObservable
                .fetchActive()
                .flatMap(new Function<User, MaybeSource<User> >() {
                    @Override
                    public MaybeSource<User> apply(User user) {
                        // The update bundles the old and new passwords; the confirmation is not
                        // sent.
                        return userAuthenticationObservable.updatePassword(
                            user,
                            new UpdatePassword(
                                oldPassword,
                                newPassword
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
                        // Any failure of the lookup or the update shows the same
                        // edit-password-failed message.
                        @Override
                        public void accept(Throwable _throwable) {
                            messages.top.error.onNext(
                                new ParameterizedMessage(
                                    R.string.user_profile_edit_password_failed
                                )
                            );
                            state.onNext("error");
                        }
                    }
                )
        );
    }

    /**
     * Strength is checked before the confirmation, so a weak new password that also differs from
     * its confirmation gets only the strength message.
     */
    private boolean validate(
        final String newPassword,
        final String confirmPassword
    ) {
        try {
            validateRegistrablePassword.validate(newPassword, ValidationMode.Strong);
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

        // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do not match.
        if (!newPassword.equals(confirmPassword)) {
            messages.top.error.onNext(
                new ParameterizedMessage(
                    R.string.user_profile_edit_password_wrong_confirm
                )
            );
            state.onNext("error");

            return false;
        }

        return true;
    }
}
