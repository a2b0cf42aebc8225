/*
 * Handles a username change: editUsername validates the new username and the current password
 * locally, then sends both in a RegistrableUser as an update for the active user. Progress goes
 * out on state as loading, then complete or error, and every failure also puts a message on
 * messages.top.error.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword;
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrableUsername;
import de.dortevo.university.mobile.languageapplication.validation.ValidationMode;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidUsernameException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingUsernameException;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class EditUsernameViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;
    private final ValidateRegistrableUsername validateRegistrableUsername;
    private final ValidateRegistrablePassword validateRegistrablePassword;

    public final PublishSubject<String> state = PublishSubject.create();

    public EditUsernameViewModel(final UserObservable userObservable,
                               final UserAuthenticationObservable userAuthenticationObservable,
                               final ValidateRegistrableUsername validateRegistrableUsername,
                               final ValidateRegistrablePassword validateRegistrablePassword) {
        super();

        this.userObservable = userObservable;
        this.userAuthenticationObservable = userAuthenticationObservable;
        this.validateRegistrableUsername = validateRegistrableUsername;
        this.validateRegistrablePassword = validateRegistrablePassword;
    }

    /**
     * Delegates to the four-argument constructor with one Fi.get result per dependency type, in
     * parameter order.
     */
    public EditUsernameViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(UserAuthenticationObservable.class),
            Fi.get(ValidateRegistrableUsername.class),
            Fi.get(ValidateRegistrablePassword.class)
        );
    }

    public void editUsername(final String username, final String password) {
        // loading goes out before validation, so rejected input produces loading then error
        // without any network call.
        state.onNext("loading");
        if (!validate(username, password)) {
            return;
        }

        // The password travels with the new username in the RegistrableUser. If fetchActive or
        // updateUsername completes empty, neither consumer runs and state stays at loading.
        subscription(userObservable.fetchActive()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    return userAuthenticationObservable.updateUsername(
                        user,
                        new RegistrableUser(username, password)
                    );
                }
            })
            .subscribe(new Consumer<User>() {
                @Override
                public void accept(final User user) {
                    state.onNext("complete");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                    // A failure in either the fetch or the update gets the same message; the
                    // throwable is not inspected.
                    messages.top.error.onNext(new ParameterizedMessage(R.string.user_profile_edit_username_failed));
                    state.onNext("error");
                }
            })
        );
    }

    /**
     * Checks the username first and the password only if it passes, so each attempt shows at most
     * one message. Every failure publishes its message and the error state here, and returning
     * false tells editUsername to stop.
     */
    private boolean validate(final String username, final String password) {
        try {
            validateRegistrableUsername.validate(username);
        } catch (MissingUsernameException e) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.user_profile_edit_username_required));
            state.onNext("error");
            return false;
        } catch (InvalidUsernameException e) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.sign_up_username_incorrect));
            state.onNext("error");
            return false;
        }

        try {
            // The password is checked in ValidationMode.Strong, and any InvalidPasswordException
            // maps to the password_too_short message.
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

        // Reached only when neither validator threw.
        return true;
    }
}
