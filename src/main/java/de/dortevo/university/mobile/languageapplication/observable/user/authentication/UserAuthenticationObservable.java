/*
 * Coordinates sign-in, registration, token and secret-code refresh, and credential changes by
 * chaining RxJava Maybe calls across four collaborators: an endpoint source, a remote API, a user
 * store and a local data store that holds offline credentials. Most public operations first fetch
 * the endpoint set, take one link from it, and hand that link to a private overload of the same
 * name, which makes the request. The password, key and secret-code logins try the server first
 * and, unless the server reports a required action, fall back to credentials stored on the device.
 * On success the user is saved and the credential is written to the offline record. Failures are
 * translated into the package's own exception types, and the only mutable state is a flag that
 * keeps anonymous registrations from overlapping.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.authentication;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAuthorizations;
import de.dortevo.university.mobile.languageapplication.data.tools.UserCrypto;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AnonymousUsersLimitException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.RegisterAnonymousInProgressException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAlreadyExistsException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserCreationFailedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserGenerateSecretCodeException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginRequiresActionException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserOfflineAuthenticationException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserOnlineAuthenticationException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserRefreshSecretCodeException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserRefreshTokenConnectionFailedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserRefreshTokenException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

/**
 * Every endpoint-based operation calls its private overload inside flatMap, so it does its work
 * only when the returned Maybe is subscribed. If the endpoint fetch completes empty, such an
 * operation also completes empty without touching the API.
 */
public class UserAuthenticationObservable {
    /**
     * The four collaborators are set once in the constructor and never replaced; all methods share
     * them.
     */
    private final UserObservable userObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;

    /**
     * Takes every collaborator explicitly and makes no null checks, so a null argument only shows
     * up when an operation that uses it runs.
     */
    public UserAuthenticationObservable(
        final UserObservable userObservable,
        final ApiEndpointsObservable apiEndpointsObservable,
        final ApiObservable apiObservable,
        final DataObservable dataObservable
    ) {
        this.userObservable = userObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
    }

    /**
     * Obtains each of the four collaborators through Fi.get by its class and delegates to the
     * explicit constructor.
     */
    public UserAuthenticationObservable() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(ApiEndpointsObservable.class),
            Fi.get(ApiObservable.class),
            Fi.get(DataObservable.class)
        );
    }

    /**
     * Refreshes the user's session. It takes the refresh-token link from the endpoint set through
     * Hal.safe and runs the private overload with it.
     */
    public Maybe<User> refreshToken(final User user) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    // The user is captured from the outer call, so the same object is checked and
                    // sent once the endpoints arrive.
                    return refreshToken(
                        Hal.safe(apiEndpoints.refreshToken),
                        user
                    );
                }
            });
    }

    /**
     * Runs three stages in order: a local expiry check of the refresh token, the server refresh,
     * and an update of the stored user with what the server returned. The error mapping sits
     * before the final flatMap, so a failure inside userObservable.update reaches the subscriber
     * untranslated.
     */
    private Maybe<User> refreshToken(
        final String apiEndpointsRefreshToken,
        final User user
    ) {
        return validateRefreshToken(user)
            .flatMap(new Function<Boolean, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final Boolean valid
                ) throws Exception {
                    // An expired refresh token is rejected before any request is made. The
                    // exception still passes through the doOnError below, which re-throws it as
                    // UserRefreshTokenException.
                    if (!valid) {
                        throw new UserRefreshTokenException();
                    }

                    // Only a token that passed the expiry check reaches the server, together with
                    // the refresh link taken from the endpoint set.
                    return apiObservable.refreshToken(apiEndpointsRefreshToken, user);
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(
                    final Throwable throwable
                ) throws UserRefreshTokenException, UserLoginRequiresActionException {
                    // Translation order matters. A 401, or a 423 carrying a readable required
                    // action, wins first. Next, any IOException becomes a connection failure.
                    // Everything else, including the expiry rejection above, becomes
                    // UserRefreshTokenException. Because the exception is thrown inside doOnError,
                    // RxJava delivers it to the subscriber in a CompositeException together with
                    // the original error.
                    handleApiAuthenticationExceptions(throwable);
                    handleApiRefreshTokenExceptions(throwable);

                    throw new UserRefreshTokenException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final User user
                ) {
                    // The refreshed user from the server replaces the stored one, and the chain
                    // emits whatever update emits.
                    return userObservable.update(user);
                }
            });

    }

    /**
     * Reads the expiration date from the refresh token and compares it with the current time on
     * the io scheduler. The emitted flag is true when Dates.compare(now, expiration) is zero or
     * below, and the refresh proceeds only then.
     */
    private Maybe<Boolean> validateRefreshToken(final User user) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Dates.compare(
                    new Date(), Users.getExpirationDate(user.refreshToken)
                ) <= 0;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Re-authenticates a user from the secret code kept in offline storage, using the secret-code
     * sign-in link of the endpoint set.
     */
    public Maybe<User> refreshSecretCode(final User user) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return refreshSecretCode(
                        Hal.safe(apiEndpoints.signInSecretCode),
                        user
                    );
                }
            });
    }

    /**
     * Loads the user's offline authentication record, decrypts its secret code, logs in with it
     * online, then marks the returned user active and updates it. If the offline lookup completes
     * empty, every later stage is skipped and no request is sent. The whole chain subscribes on
     * the io scheduler.
     */
    private Maybe<User> refreshSecretCode(
        final String apiEndpointsSignInSecretCode,
        final User user
    ) {
        final AtomicReference<String> atomicSecretCode = new AtomicReference<>();
        return dataObservable
            .fetchUserOfflineAuthentication(user)
            .flatMap(new Function<UserOfflineAuthentication, MaybeSource<String>>() {
                @Override
                public MaybeSource<String> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                    return validateSecretCode(userOfflineAuthentication);
                }
            })
            .flatMap(new Function<String, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final String secretCode) {
                    atomicSecretCode.set(secretCode);

                    // The decrypted code is the only credential sent; the user passed in is not
                    // part of this request.
                    return apiObservable.loginPersonalSecretCode(
                        apiEndpointsSignInSecretCode,
                        secretCode
                    );
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(
                    final Throwable throwable
                ) throws UserRefreshSecretCodeException, UserLoginRequiresActionException {
                    // Uses the same translation as the token refresh: a required action first,
                    // then connection failures, otherwise UserRefreshSecretCodeException. A null
                    // decryption result from validateSecretCode also ends up here, because this
                    // handler follows it in the chain.
                    handleApiAuthenticationExceptions(throwable);
                    handleApiRefreshTokenExceptions(throwable);

                    throw new UserRefreshSecretCodeException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // The server's user is flagged active before update, so the flag is part of
                    // what gets stored.
                    user.active = true;
                    return userObservable.update(user);
                }
            })
            .subscribeOn(Schedulers.io());
    }

    private Maybe<String> validateSecretCode(final UserOfflineAuthentication userOfflineAuthentication) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Decrypts the secret code from the offline record. A null result fails with
                // UserRefreshSecretCodeException, so null is never passed to the sign-in request.
                final String secretCode = UserCrypto.decryptSecretCode(
                    userOfflineAuthentication.secretCode
                );

                if (secretCode == null) {
                    throw new UserRefreshSecretCodeException();
                }

                return secretCode;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Signs in an anonymous user identified by userId and username through the anonymous sign-in
     * link.
     */
    public Maybe<User> loginAnonymous(
        final String userId,
        final String username
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return loginAnonymous(
                        Hal.safe(apiEndpoints.anonymousSignIn),
                        userId,
                        username
                    );
                }
            });
    }

    private Maybe<User> loginAnonymous(
        final String apiEndpointsAnonymousSignIn,
        final String userId,
        final String username
    ) {
        // Unlike the password, key and secret-code logins, there is no offline fallback here: any
        // server error becomes UserLoginException. The mapping comes before the storing step, so
        // storage errors stay untranslated.
        return apiObservable.loginAnonymous(apiEndpointsAnonymousSignIn, userId, username)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    throw new UserLoginException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // The signed-in anonymous user is flagged active and saved with storeActive;
                    // no credential is written to the offline record.
                    user.active = true;
                    return userObservable.storeActive(user);
                }
            });
    }

    /**
     * Password login; the endpoint set supplies the sign-in link.
     */
    public Maybe<User> loginPersonal(
        final String username,
        final String password
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return loginPersonal(
                        Hal.safe(apiEndpoints.signIn),
                        username,
                        password
                    );
                }
            });
    }

    private Maybe<User> loginPersonal(
        final String apiEndpointsSignIn,
        final String username,
        final String password
    ) {
        // One RegistrableUser serves both the server call and the offline check, so both compare
        // the same username and password.
        final RegistrableUser registrableUser = new RegistrableUser(username, password);
        return apiObservable.loginPersonal(apiEndpointsSignIn, registrableUser)
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    // If the server answered 401, or 423 with a readable required action, this
                    // call throws, and RxJava reports that error instead of running the fallback.
                    // A server verdict on the account is therefore never overridden by stored
                    // credentials. Any other failure, such as a network error, falls through to
                    // the credentials stored on the device.
                    handleApiAuthenticationExceptions(throwable);

                    return dataObservable
                        .login(registrableUser)
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) throws UserOfflineAuthenticationException {
                                // doOnEvent receives (user, null) on success, (null, error) on
                                // failure and (null, null) when the Maybe is empty. So both an
                                // empty local match and a local error become
                                // UserOfflineAuthenticationException.
                                if (user == null) {
                                    throw new UserOfflineAuthenticationException();
                                }
                            }
                        });
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    // Every failure above, including a required action or an offline miss, is
                    // reported as UserLoginException. The subscriber receives it in a
                    // CompositeException together with the earlier errors, so a
                    // UserLoginRequiresActionException can still be found inside.
                    throw new UserLoginException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // Marks the user active and stores it as the active user. It then records the
                    // password in the offline record, so a later login can succeed through the
                    // offline fallback.
                    user.active = true;
                    return userObservable.storeActive(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                return dataObservable.storePasswordInUserOfflineAuthentication(
                                    user, password
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                // user here is the parameter of the enclosing apply, so the
                                // emitted object is the one flagged active before storing, not the
                                // value storeActive emitted.
                                return Maybe.just(user);
                            }
                        });
                }
            });
    }

    /**
     * Picks the login by the form of the key. A key that UserAuthorizations.isSecret accepts goes
     * to the secret-code login, anything else to the authentication-key login. The choice is made
     * at call time, before anything is subscribed.
     */
    public Maybe<User> loginWithKey(
        final String key
    ) {
        if (UserAuthorizations.isSecret(key)) {
            return loginWithSecretCode(key);
        } else {
            return loginWithAuthenticationKey(key);
        }
    }

    /**
     * Logs in with an authentication key through the same sign-in link as the password login.
     */
    public Maybe<User> loginWithAuthenticationKey(final String authenticationKey) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return loginWithAuthenticationKey(
                        Hal.safe(apiEndpoints.signIn),
                        authenticationKey
                    );
                }
            });
    }

    /**
     * Mirrors the password login with the key in place of credentials. It asks the server first
     * and checks the key offline unless a required action is reported. On success it stores the
     * user as active and saves the key in the offline record.
     */
    private Maybe<User> loginWithAuthenticationKey(
        final String apiEndpointsSignIn,
        final String authenticationKey
    ) {
        return apiObservable.loginPersonal(apiEndpointsSignIn, authenticationKey)
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    handleApiAuthenticationExceptions(throwable);

                    return dataObservable
                        .login(authenticationKey)
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) throws UserOfflineAuthenticationException {
                                // The offline key check must produce a user; an empty result or a
                                // local error becomes UserOfflineAuthenticationException before
                                // the login-wide mapping below.
                                if (user == null) {
                                    throw new UserOfflineAuthenticationException();
                                }
                            }
                        });
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    throw new UserLoginException();
                }
            }).flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    user.active = true;
                    return userObservable.storeActive(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                return dataObservable.storeAuthenticationKeyInUserOfflineAuthentication(
                                    user, authenticationKey
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                // Emits the user flagged active by the enclosing apply, not the
                                // value returned by the storing steps.
                                return Maybe.just(user);
                            }
                        });
                }
            });
    }

    /**
     * Logs in with a secret code through the secret-code sign-in link.
     */
    public Maybe<User> loginWithSecretCode(final String secretCode) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return loginWithSecretCode(
                        Hal.safe(apiEndpoints.signInSecretCode),
                        secretCode
                    );
                }
            });
    }

    /**
     * Follows the same flow as the key login. The server call is loginPersonalSecretCode, the
     * offline check uses the secret code, and the secret code is what gets written to the offline
     * record.
     */
    private Maybe<User> loginWithSecretCode(
        final String apiEndpointsSignInSecretCode,
        final String secretCode
    ) {
        return apiObservable.loginPersonalSecretCode(apiEndpointsSignInSecretCode, secretCode)
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    handleApiAuthenticationExceptions(throwable);

                    return dataObservable
                        .login(secretCode)
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) throws UserOfflineAuthenticationException {
                                if (user == null) {
                                    throw new UserOfflineAuthenticationException();
                                }
                            }
                        });
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    throw new UserLoginException();
                }
            }).flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    user.active = true;
                    return userObservable.storeActive(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                // The code goes into the offline record only after storeActive has
                                // emitted, so a failure to store the user also leaves the record
                                // unchanged.
                                return dataObservable.storeSecretCodeInUserOfflineAuthentication(
                                    user, secretCode
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                return Maybe.just(user);
                            }
                        });
                }
            });
    }

    /**
     * Sends the secret code together with currentUser to the secret-code sign-in link through the
     * API's activateTeacher call.
     */
    public Maybe<User> activateTeacher(
        final String secretCode,
        final User currentUser
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return activateTeacher(
                        Hal.safe(apiEndpoints.signInSecretCode),
                        secretCode,
                        currentUser
                    );
                }
            });
    }

    /**
     * Falls back to an offline secret-code login, as loginWithSecretCode does. On success it only
     * stores the user as active; the secret code is not written to the offline record here.
     */
    private Maybe<User> activateTeacher(
        final String apiEndpointsSignInSecretCode,
        final String secretCode,
        final User currentUser
    ) {
        return apiObservable.activateTeacher(
                apiEndpointsSignInSecretCode,
                secretCode,
                currentUser
            )
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    // A required action from the server stops the fallback here, exactly as in the
                    // login flows.
                    handleApiAuthenticationExceptions(throwable);

                    return dataObservable
                        .login(secretCode)
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) throws UserOfflineAuthenticationException {
                                if (user == null) {
                                    throw new UserOfflineAuthenticationException();
                                }
                            }
                        });
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    throw new UserLoginException();
                }
            }).flatMap(new Function<User, MaybeSource<User>>() {
            @Override
            public MaybeSource<User> apply(final User user) {
                user.active = true;
                return userObservable.storeActive(user);
            }
        });
    }

    /**
     * Resolves a user from an authentication key through the sign-in link, online only.
     */
    public Maybe<User> getUserFromAuthenticationKey(final String authenticationKey) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return getUserFromAuthenticationKey(
                        Hal.safe(apiEndpoints.signIn),
                        authenticationKey
                    );
                }
            });
    }

    private Maybe<User> getUserFromAuthenticationKey(
        final String apiEndpointsSignIn,
        final String authenticationKey
    ) {
        // There is no offline fallback: any server error becomes
        // UserOnlineAuthenticationException. The user is saved with store rather than storeActive,
        // and its active flag is left as the server sent it. The key is then kept in the offline
        // record.
        return apiObservable.loginPersonal(apiEndpointsSignIn, authenticationKey)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserOnlineAuthenticationException {
                    throw new UserOnlineAuthenticationException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    return userObservable.store(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                return dataObservable.storeAuthenticationKeyInUserOfflineAuthentication(
                                    user, authenticationKey
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                return Maybe.just(user);
                            }
                        });
                }
            });
    }

    /**
     * Resolves a user from a secret code through the secret-code sign-in link, online only.
     */
    public Maybe<User> getUserFromSecretCode(final String secretCode) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return getUserFromSecretCode(
                        Hal.safe(apiEndpoints.signInSecretCode),
                        secretCode
                    );
                }
            });
    }

    private Maybe<User> getUserFromSecretCode(
        final String apiEndpointsSignInSecretCode,
        final String secretCode
    ) {
        // Works like the key lookup. Server errors become UserOnlineAuthenticationException, the
        // user is saved with store, and the secret code is written to the offline record.
        return apiObservable.loginPersonalSecretCode(apiEndpointsSignInSecretCode, secretCode)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserOnlineAuthenticationException {
                    throw new UserOnlineAuthenticationException();
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    return userObservable.store(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                return dataObservable.storeSecretCodeInUserOfflineAuthentication(
                                    user, secretCode
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                return Maybe.just(user);
                            }
                        });
                }
            });

    }

    /**
     * Creates an anonymous account through the anonymous sign-up link.
     */
    public Maybe<User> registerAnonymous() {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return registerAnonymous(
                        Hal.safe(apiEndpoints.anonymousSignUp)
                    );
                }
            });
    }

    /**
     * Set when a registration starts and cleared on each exit path of that registration. While it
     * is true, further calls fail at once.
     */
    private boolean registerAnonymousInProgress = false;

    private Maybe<User> registerAnonymous(final String apiEndpointsAuthorization) {
        // Refuses a second call while one is running. The flag is set once the endpoints are
        // known, and it is cleared when the returned chain terminates or is disposed.
        if (registerAnonymousInProgress) {
            return Maybe.error(new RegisterAnonymousInProgressException());
        }

        registerAnonymousInProgress = true;

        // The existence check is only assembled here. It runs when the returned Maybe is
        // subscribed and decides whether the registration chain built below is used at all.
        final Maybe<Boolean> maybe = userObservable.hasAnonymousUsers();

        // Builds the registration chain without subscribing to it. A server failure does not fail
        // the registration: a placeholder anonymous user from Users.fakeAnonymous is stored as
        // active instead, so the chain still ends with an active user.
        final Maybe api = apiObservable.registerAnonymous(apiEndpointsAuthorization)
            .onErrorResumeWith(Maybe.just(Users.fakeAnonymous()))
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    user.active = true;
                    return userObservable.storeActive(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // A placeholder user gets no online profile, because no account exists for it
                    // on the server. A real user gets one in the language of its preferences.
                    if (Users.isFake(user)) {
                        return Maybe.just(user);
                    }

                    // defaultIfEmpty turns an empty profile result into UserOnlineProfile.empty()
                    // and yields a Single, so toMaybe is needed to continue the chain. The profile
                    // is then discarded, and the stored user is emitted either way.
                    return userObservable.createUserOnlineProfile(user, user.preferences.language)
                        .defaultIfEmpty(UserOnlineProfile.empty())
                        .toMaybe()
                        .flatMap(new Function<UserOnlineProfile, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOnlineProfile userOnlineProfile) {
                                return Maybe.just(user);
                            }
                        });
                }
            })
            .doOnEvent(new BiConsumer<User, Throwable>() {
                @Override
                public void accept(
                    final User user,
                    final Throwable throwable
                ) {
                    // Clears the flag as soon as the registration chain succeeds, fails or
                    // completes empty, before the outer doFinally runs as well.
                    registerAnonymousInProgress = false;
                }
            });


        return maybe
            .flatMap(new Function<Boolean, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final Boolean anonymousUserExist
                ) throws AnonymousUsersLimitException {
                    // An existing anonymous user blocks a second one. The flag is cleared and
                    // AnonymousUsersLimitException ends the chain without contacting the server.
                    // If the check completes empty, this function is skipped and doFinally alone
                    // clears the flag.
                    if (anonymousUserExist) {
                        registerAnonymousInProgress = false;
                        throw new AnonymousUsersLimitException();
                    }

                    return api;
                }
            })
            .doFinally(new Action() {
                @Override
                public void run() {
                    registerAnonymousInProgress = false;
                }
            });
    }

    /**
     * Registers a personal account with username, password and email through the sign-up link.
     */
    public Maybe<User> registerPersonal(
        final String username,
        final String password,
        final String email
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return registerPersonal(
                        Hal.safe(apiEndpoints.signUp),
                        username,
                        password,
                        email
                    );
                }
            });
    }

    /**
     * Reads the active user, or a placeholder if there is none, and builds the registration
     * request from it. It then registers on the server, maps failures, stores the new user as
     * active and saves its password offline.
     */
    private Maybe<User> registerPersonal(
        final String apiEndpointAuthorization,
        final String username,
        final String password,
        final String email
    ) {
        final AtomicReference<User> userAtomicReference = new AtomicReference<>();
        return userObservable.fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .map(new Function<User, RegistrableUser>() {
                @Override
                public RegistrableUser apply(
                    final User user
                ) {
                    // Only a real anonymous active user contributes its userId to the request. The
                    // placeholder and a personal active user both register with a null id.
                    if (Users.isFake(user)) {
                        return new RegistrableUser(
                            null,
                            username,
                            password,
                            email
                        );
                    } else if (Users.isAnonymous(user)) {
                        return new RegistrableUser(
                            user.userId,
                            username,
                            password,
                            email
                        );
                    } else {
                        return new RegistrableUser(
                            null,
                            username,
                            password,
                            email
                        );
                    }
                }
            })
            .flatMap(new Function<RegistrableUser, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final RegistrableUser registrableUser
                ) {
                    // The request carries the username, password and email given to this method,
                    // plus the id chosen above.
                    return apiObservable.registerPersonal(apiEndpointAuthorization, registrableUser);
                }
            })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(
                    final Throwable throwable
                ) throws UserAlreadyExistsException, UserCreationFailedException {
                    // A RequestFailedException with code 409 becomes UserAlreadyExistsException.
                    // Every other failure becomes UserCreationFailedException, including one from
                    // fetchActive or the request builder, since this handler follows them.
                    if ((throwable instanceof RequestFailedException) && ((RequestFailedException) throwable).getCode() == 409) {
                        throw new UserAlreadyExistsException();
                    } else {
                        throw new UserCreationFailedException();
                    }
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // The email is copied onto the returned user, and the user is kept in the
                    // reference before storing. The later stages emit other types, and the final
                    // stage needs this object back.
                    user.email = email;
                    user.active = true;
                    userAtomicReference.set(user);

                    return userObservable.storeActive(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                @Override
                public MaybeSource<UserOfflineAuthentication> apply(
                    final User user
                ) {
                    // Saves the chosen password in the offline record of the stored user, so
                    // offline login works right after registration.
                    return dataObservable.storePasswordInUserOfflineAuthentication(
                        user, password
                    );
                }
            })
            .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final UserOfflineAuthentication userOfflineAuthentication
                ) {
                    return Maybe.just(userAtomicReference.get());
                }
            });

    }

    /**
     * Looks up the user for an authentication key through the sign-in link and saves it on the
     * device.
     */
    public Maybe<User> registerWithAuthenticationKey(final String authenticationKey) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                    return registerWithAuthenticationKey(
                        Hal.safe(apiEndpoints.signIn),
                        authenticationKey
                    );
                }
            });
    }

    /**
     * Follows the same server-then-offline path as loginWithAuthenticationKey. The user is saved
     * with store instead of storeActive and is not flagged active. The key is then kept in the
     * offline record.
     */
    private Maybe<User> registerWithAuthenticationKey(
        final String apiEndpointsSignIn,
        final String authenticationKey
    ) {
        return apiObservable.loginPersonal(apiEndpointsSignIn, authenticationKey)
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    handleApiAuthenticationExceptions(throwable);

                    return dataObservable
                        .login(authenticationKey)
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(final User user, final Throwable throwable) throws UserOfflineAuthenticationException {
                                if (user == null) {
                                    throw new UserOfflineAuthenticationException();
                                }
                            }
                        });
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserLoginException {
                    // As in the logins, any failure, including a required action or an offline
                    // miss, is reported as UserLoginException.
                    throw new UserLoginException();
                }
            }).flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    return userObservable.store(user)
                        .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                            @Override
                            public MaybeSource<UserOfflineAuthentication> apply(final User user) {
                                return dataObservable.storeAuthenticationKeyInUserOfflineAuthentication(
                                    user, authenticationKey
                                );
                            }
                        })
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserOfflineAuthentication userOfflineAuthentication) {
                                return Maybe.just(user);
                            }
                        });
                }
            });
    }

    /**
     * Loads the user's offline authentication record, subscribing on the io scheduler.
     */
    public Maybe<UserOfflineAuthentication> fetchUserOfflineAuthentication(final User user) {
        return dataObservable.fetchUserOfflineAuthentication(user).subscribeOn(Schedulers.io());
    }

    /**
     * Hands the records straight to the data store; no scheduler or error mapping is applied here.
     */
    public Maybe<List<UserOfflineAuthentication>> importUserOfflineAuthentications(
        final List<UserOfflineAuthentication> userOfflineAuthentications
    ) {
        return dataObservable.importUserOfflineAuthentications(userOfflineAuthentications);
    }

    /**
     * Asks the server for a new secret code for the user through the secret-code generation link.
     */
    public Maybe<String> generateSecretCode(final User user) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<String>>() {
                @Override
                public MaybeSource<String> apply(final ApiEndpoints apiEndpoints) {
                    return generateSecretCode(
                        Hal.safe(apiEndpoints.secretCodeGenerate),
                        user
                    );
                }
            });
    }

    private Maybe<String> generateSecretCode(
        final String apiEndpointsGenerateSecretCode,
        final User user
    ) {
        return apiObservable.generateSecretCode(apiEndpointsGenerateSecretCode, user)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws UserGenerateSecretCodeException {
                    // Any server failure becomes UserGenerateSecretCodeException, delivered
                    // together with the original error.
                    throw new UserGenerateSecretCodeException();
                }
            })
            .doOnSuccess(new Consumer<String>() {
                @Override
                public void accept(final String secretCode) {
                    // Stores the new code in the offline record as a side effect. This
                    // subscription is independent of the returned Maybe, and onErrorComplete drops
                    // its errors. So the code is emitted even if saving fails or has not finished.
                    dataObservable.storeSecretCodeInUserOfflineAuthentication(user, secretCode)
                        .onErrorComplete()
                        .subscribe();
                }
            });
    }

    /**
     * Sets a password with a token through the set-password link. The Boolean comes from the API
     * unchanged.
     */
    public Maybe<Boolean> setPassword(
        final String password,
        final String token
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                    return setPassword(
                        Hal.safe(apiEndpoints.setPassword),
                        password,
                        token
                    );
                }
            });
    }

    private Maybe<Boolean> setPassword(
        final String apiEndpointsSetPassword,
        final String password,
        final String token
    ) {
        return apiObservable.setPassword(apiEndpointsSetPassword, password, token);
    }

    /**
     * Checks whether a username is free. The username reaches the request only through the map
     * given to Hal.safe with the endpoint link, under the key "username".
     */
    public Maybe<Boolean> usernameAvailable(final String username) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                    return usernameAvailable(
                        Hal.safe(
                            apiEndpoints.usernameAvailable,
                            new HashMap<String, Object>() {{
                                put("username", username);
                            }}

                        ),
                        username
                    );
                }
            });
    }

    private Maybe<Boolean> usernameAvailable(
        final String apiEndpointsUsernameAvailable,
        final String username
    ) {
        return apiObservable.usernameAvailable(apiEndpointsUsernameAvailable);
    }

    /**
     * Checks whether an email is free. The email reaches the request only through the map given to
     * Hal.safe, under the key "email".
     */
    public Maybe<Boolean> emailAvailable(final String email) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                    return emailAvailable(
                        Hal.safe(
                            apiEndpoints.emailAvailable,
                            new HashMap<String, Object>() {{
                                put("email", email);
                            }}

                        ),
                        email
                    );
                }
            });
    }

    private Maybe<Boolean> emailAvailable(
        final String apiEndpointsEmailAvailable,
        final String email
    ) {
        return apiObservable.emailAvailable(apiEndpointsEmailAvailable);
    }

    /**
     * Changes the username, sending the request to the sign-up link of the endpoint set.
     */
    public Maybe<User> updateUsername(
        final User user,
        final RegistrableUser registrableUser
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final ApiEndpoints apiEndpoints
                ) {
                    return updateUsername(
                        Hal.safe(apiEndpoints.signUp),
                        user,
                        registrableUser
                    );
                }
            });
    }

    /**
     * After the server change, this updates the stored user and rewrites the offline record with
     * the password from registrableUser. The reference carries the user emitted by update past the
     * offline-storage stage, which emits a different type.
     */
    private Maybe<User> updateUsername(
        final String apiEndpointUser,
        final User user,
        final RegistrableUser registrableUser
    ) {
        final AtomicReference<User> userAtomicReference = new AtomicReference<>();
        return apiObservable.updateUsername(
                apiEndpointUser,
                user,
                registrableUser
            )
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final User user
                ) {
                    // Errors from the server or from update are passed through untranslated; this
                    // flow has no error mapping.
                    return userObservable.update(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                @Override
                public MaybeSource<UserOfflineAuthentication> apply(
                    final User user
                ) {
                    userAtomicReference.set(user);
                    return dataObservable.storePasswordInUserOfflineAuthentication(
                        user, registrableUser.password
                    );
                }
            })
            .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final UserOfflineAuthentication userOfflineAuthentication
                ) {
                    return Maybe.just(userAtomicReference.get());
                }
            });
    }

    public Maybe<User> updateEmail(
        final User user,
        final RegistrableUser registrableUser
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final ApiEndpoints apiEndpoints
                ) {
                    return updateEmail(
                        Hal.safe(apiEndpoints.signUp),
                        user,
                        registrableUser
                    );
                }
            });
    }

    /**
     * Updates only the server and the stored user. Unlike the username and password changes, it
     * leaves the offline record unchanged.
     */
    private Maybe<User> updateEmail(
        final String apiEndpointUser,
        final User user,
        final RegistrableUser registrableUser
    ) {
        return apiObservable.updateEmail(
                apiEndpointUser,
                user,
                registrableUser
            )
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final User user
                ) {
                    return userObservable.update(user);
                }
            });
    }

    public Maybe<User> updatePassword(
        final User user,
        final UpdatePassword updatePassword
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final ApiEndpoints apiEndpoints
                ) {
                    return updatePassword(
                        Hal.safe(apiEndpoints.signUp),
                        user,
                        updatePassword
                    );
                }
            });
    }

    /**
     * After the server and the stored user are updated, this stores updatePassword.newPassword
     * offline, so offline logins accept the new password. If the server call fails, the offline
     * stage never runs and the record keeps the previous password.
     */
    private Maybe<User> updatePassword(
        final String apiEndpointUser,
        final User user,
        final UpdatePassword updatePassword
    ) {
        final AtomicReference<User> userAtomicReference = new AtomicReference<>();
        return apiObservable.updatePassword(
                apiEndpointUser,
                user,
                updatePassword
            )
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final User user
                ) {
                    return userObservable.update(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<UserOfflineAuthentication>>() {
                @Override
                public MaybeSource<UserOfflineAuthentication> apply(
                    final User user
                ) {
                    userAtomicReference.set(user);
                    return dataObservable.storePasswordInUserOfflineAuthentication(
                        user, updatePassword.newPassword
                    );
                }
            })
            .flatMap(new Function<UserOfflineAuthentication, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(
                    final UserOfflineAuthentication userOfflineAuthentication
                ) {
                    return Maybe.just(userAtomicReference.get());
                }
            });
    }

    /**
     * Turns any IOException into UserRefreshTokenConnectionFailedException; ConnectException and
     * UnknownHostException extend IOException. Other throwables return without effect, so the
     * caller can throw its own exception next.
     */
    private void handleApiRefreshTokenExceptions(
        final Throwable throwable
    ) throws IllegalStateException {
        if (throwable instanceof ConnectException) {
            throw new UserRefreshTokenConnectionFailedException();
        } else if (throwable instanceof UnknownHostException) {
            throw new UserRefreshTokenConnectionFailedException();
        } else if (throwable instanceof IOException) {
            throw new UserRefreshTokenConnectionFailedException();
        }
    }

    /**
     * Only the required-action check runs here, and it returns normally for any error it does not
     * recognise.
     */
    private void handleApiAuthenticationExceptions(
        final Throwable throwable
    ) throws IllegalStateException {
        handleRequiredActionException(throwable);
    }

    private void handleRequiredActionException(
        final Throwable throwable
    ) throws UserLoginRequiresActionException {
        // Recognises only RequestFailedException. A 401 throws with type UNAUTHORIZED and no
        // details. A 423 whose body holds a requiredAction object with type X throws with type X
        // and that object as details. Any other code returns.
        if (throwable instanceof RequestFailedException) {
            RequestFailedException e = (RequestFailedException) throwable;

            switch(e.getCode()) {
                case 401:
                    throw new UserLoginRequiresActionException("UNAUTHORIZED", null);
                case 423:
                    try {
                        // A body without a requiredAction object or type field raises
                        // JSONException, which is caught below. Control then reaches default, and
                        // the method returns.
                        JSONObject responseJson = e.getResponseJson();
                        throw new UserLoginRequiresActionException(
                            responseJson.getJSONObject("requiredAction").getString("type"),
                            responseJson.getJSONObject("requiredAction")
                        );
                    } catch (JSONException ignored) {
                        // a response without a readable required action is not treated as one
                    }
                default: break;
            }
        }
    }

    /**
     * Asks the server to email a password recovery code for the username, sending
     * Settings.passwordRecoveryDeepLink() with it. The endpoint field is passed as is, without
     * Hal.safe.
     */
    public Maybe<String> sendEmailPasswordRecoveryCode(
        final String username
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<String>>() {
                @Override
                public MaybeSource<String> apply(
                    final ApiEndpoints apiEndpoints
                ) {
                    return apiObservable.sendEmailPasswordRecoveryCode(
                        apiEndpoints.passwordRecoveryEmailCode,
                        username,
                        Settings.passwordRecoveryDeepLink()
                    );
                }
            });
    }

    /**
     * Sets a new password with a recovery code. Like the recovery request, it uses the endpoint
     * field directly and emits the API's String.
     */
    public Maybe<String> setNewPassword(
        final String password,
        final String code
    ) {
        return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<String>>() {
                @Override
                public MaybeSource<String> apply(
                    final ApiEndpoints apiEndpoints
                ) {
                    return apiObservable.setNewPassword(apiEndpoints.setNewPassword, password, code);
                }
            });
    }
}
