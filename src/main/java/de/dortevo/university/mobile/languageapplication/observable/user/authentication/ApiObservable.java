/*
 * Exposes each remote user-account call of UserRao as a lazy RxJava Maybe, with the injected
 * UserRao as the only shared state. Every method wraps exactly one UserRao call in
 * Maybe.fromCallable, so nothing is sent until a subscriber subscribes, and each new subscription
 * repeats the call. subscribeOn(Schedulers.io()) moves that call onto RxJava's I/O pool, so
 * results arrive on an I/O thread unless the caller adds observeOn. A null return from UserRao
 * completes the Maybe empty, and any exception it throws reaches the subscriber as onError.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.authentication;

import de.dortevo.university.mobile.languageapplication.api.rao.UserRao;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    /**
     * Final and never reassigned; each callable reads it only when it runs on the I/O thread, not
     * when its Maybe is built.
     */
    private final UserRao userRao;

    /**
     * No null check is made, so a null UserRao fails only at subscription, as a
     * NullPointerException delivered through onError.
     */
    public ApiObservable(final UserRao userRao) {
        this.userRao = userRao;
    }

    /**
     * Delegates to the other constructor with the UserRao returned by Fi.get, so both constructors
     * leave the field set the same way.
     */
    public ApiObservable() {
        this(Fi.get(UserRao.class));
    }

    /**
     * The endpoint and user references are captured now but read at subscription, so UserRao sees
     * the user object as it is then.
     */
    public Maybe<User> refreshToken(final String apiEndpointRefreshToken, final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.refreshToken(apiEndpointRefreshToken, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Both userId and username come from the caller; an empty result means UserRao returned null
     * rather than failed.
     */
    public Maybe<User> loginAnonymous(final String apiEndpointAnonymousSignIn, final String userId, final String username) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.loginAnonymous(apiEndpointAnonymousSignIn, userId, username);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Overload chosen by the second argument: this one sends a RegistrableUser, the next one an
     * authenticationKey string.
     */
    public Maybe<User> loginPersonal(final String apiEndpointSignIn, final RegistrableUser registrableUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.loginPersonal(apiEndpointSignIn, registrableUser);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same outcome rules as the RegistrableUser overload; only the credential passed to UserRao
     * differs.
     */
    public Maybe<User> loginPersonal(final String apiEndpointSignIn, final String authenticationKey) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.loginPersonal(apiEndpointSignIn, authenticationKey);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The secret code is passed unchanged to UserRao; any check on it happens there.
     */
    public Maybe<User> loginPersonalSecretCode(final String apiEndpointSignInSecretCode, final String secretCode) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.loginPersonalSecretCode(apiEndpointSignInSecretCode, secretCode);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The emitted User is whatever UserRao returns, not necessarily the currentUser instance
     * passed in.
     */
    public Maybe<User> activateTeacher(final String apiEndpointSignIn, final String secretCode, final User currentUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.activateTeacher(apiEndpointSignIn, secretCode, currentUser);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Takes no data besides the endpoint, so the new account is built entirely by UserRao.
     */
    public Maybe<User> registerAnonymous(final String apiEndpointAnonymousSignUp) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.registerAnonymous(apiEndpointAnonymousSignUp);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<User> registerPersonal(final String apiEndpointSignUp, final RegistrableUser registrableUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.registerPersonal(apiEndpointSignUp, registrableUser);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A null code completes empty, so a subscriber sees onComplete without any onSuccess.
     */
    public Maybe<String> generateSecretCode(final String apiEndpointGenerateSecretCode, final User user) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return userRao.generateSecretCode(apiEndpointGenerateSecretCode, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Three non-error outcomes: onSuccess(true), onSuccess(false), or empty completion when
     * UserRao returns null.
     */
    public Maybe<Boolean> setPassword(final String apiEndpointSetPassword, final String password, final String token) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return userRao.setPassword(apiEndpointSetPassword, password, token);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The current user and the RegistrableUser carrying the new name are both passed through
     * unchanged.
     */
    public Maybe<User> updateUsername(final String apiEndpointUser, final User user, final RegistrableUser registrableUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.updateUsername(apiEndpointUser, user, registrableUser);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Mirrors updateUsername; only the UserRao method called differs.
     */
    public Maybe<User> updateEmail(final String apiEndpointUser, final User user, final RegistrableUser registrableUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.updateEmail(apiEndpointUser, user, registrableUser);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Password change data travels in an UpdatePassword object rather than as separate strings.
     */
    public Maybe<User> updatePassword(final String apiEndpointUser, final User user, final UpdatePassword updatePassword) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return userRao.updatePassword(apiEndpointUser, user, updatePassword);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * No username is passed separately, so whatever identifies it must already be in the endpoint
     * string.
     */
    public Maybe<Boolean> usernameAvailable(final String apiEndpointUsernameAvailable) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return userRao.usernameAvailable(apiEndpointUsernameAvailable);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same three-way Boolean outcome as usernameAvailable: true, false or empty.
     */
    public Maybe<Boolean> emailAvailable(final String apiEndpointEmailAvailable) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return userRao.emailAvailable(apiEndpointEmailAvailable);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the String returned by UserRao; null completes the Maybe empty.
     */
    public Maybe<String> sendEmailPasswordRecoveryCode(final String apiEndpointSendEmailCode, final String username, final String recoveryLink) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return userRao.sendEmailPasswordRecoveryCode(apiEndpointSendEmailCode, username, recoveryLink);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The endpoint parameter keeps the name apiEndpointSendEmailCode, but it is simply passed to
     * setNewPassword on UserRao.
     */
    public Maybe<String> setNewPassword(final String apiEndpointSendEmailCode, final String password, final String secretCode) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return userRao.setNewPassword(apiEndpointSendEmailCode, password, secretCode);
            }
        }).subscribeOn(Schedulers.io());
    }
}
