/*
 * Confirms a user's credentials, sends account-deletion requests, cancellations and status
 * queries, and clears local user data. Every server call first fetches ApiEndpoints and passes the
 * deleteUser link through Hal.safe. It then hands that link to the delete-package ApiObservable,
 * and the three remote operations differ only in which UserRao method runs. Local cleanup is
 * passed unchanged to DataObservable, and the authentication-package collaborators serve only
 * confirm.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.delete;

import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserNotConfirmedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserDeleteObservable {

    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ApiObservable apiObservable;
    /**
     * The authentication-package types use fully qualified names because this package declares its
     * own ApiObservable and DataObservable.
     */
    private final de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable authenticationApiObservable;
    private final DataObservable dataObservable;
    private final de.dortevo.university.mobile.languageapplication.observable.user.authentication.DataObservable authenticationDataObservable;

    public UserDeleteObservable(final ApiEndpointsObservable apiEndpointsObservable,
                                final ApiObservable apiObservable,
                                final de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable authenticationApiObservable,
                                final DataObservable dataObservable,
                                final de.dortevo.university.mobile.languageapplication.observable.user.authentication.DataObservable authenticationDataObservable) {
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.apiObservable = apiObservable;
        this.authenticationApiObservable = authenticationApiObservable;
        this.dataObservable = dataObservable;
        this.authenticationDataObservable = authenticationDataObservable;
    }

    public UserDeleteObservable() {
        this(Fi.get(ApiEndpointsObservable.class),
                Fi.get(ApiObservable.class),
                Fi.get(de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(de.dortevo.university.mobile.languageapplication.observable.user.authentication.DataObservable.class));
    }

    /**
     * Has three outcomes. An accepted online sign-in is turned into UserNotConfirmedException by
     * doOnSuccess, and the error handler maps that to empty. A RequestFailedException with code
     * 401 falls back to a local login with the same credentials, and that login's User is emitted
     * if one is found. Any other failure, or a local login that yields no User, ends in
     * UserNotConfirmedException.
     */
    public Maybe<User> confirm(final String username, final String password) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<User> >() {
                    @Override
                    public MaybeSource<User> apply(final ApiEndpoints apiEndpoints)  {
                        return authenticationApiObservable.loginPersonal(Hal.safe(apiEndpoints.signIn), new RegistrableUser(username, password));
                    }
                })
                .doOnSuccess(new Consumer<User>() {
                    // Throwing here routes every signed-in User into onErrorResumeNext, where this
                    // marker exception is recognised.
                    @Override
                    public void accept(final User user) throws UserNotConfirmedException { throw new UserNotConfirmedException(); }
                })
                .onErrorResumeNext(new Function<Throwable, MaybeSource<User> >() {
                    @Override
                    public MaybeSource<User> apply(final Throwable throwable) {
                        // The marker from doOnSuccess means the online sign-in succeeded, so the
                        // chain completes empty instead of emitting the User.
                        if (ExceptionChecker.exists(throwable, UserNotConfirmedException.class)) {
                            return Maybe.empty();
                        } else if (!(throwable instanceof RequestFailedException) || ((RequestFailedException)throwable).getCode() != 401) {
                            throw new UserNotConfirmedException();
                        }

                        // doOnEvent sees user == null both when the local login completes empty
                        // and when it fails, and it throws the marker in either case.
                        return authenticationDataObservable.login(new RegistrableUser(username, password))
                                .doOnEvent(new BiConsumer<User, Throwable>() {
                                    @Override
                                    public void accept(final User user, final Throwable throwable) throws UserNotConfirmedException { if (user == null) throw new UserNotConfirmedException(); }
                                });
                    }
                })
                .doOnEvent(new BiConsumer<User, Throwable>() {
                    @Override
                    public void accept(final User user, final Throwable throwable) throws UserNotConfirmedException {
                        // A present User passes through, and an error that already contains
                        // UserNotConfirmedException passes unchanged. Any other event without a
                        // User becomes that exception.
                        if (user == null && !ExceptionChecker.exists(throwable, UserNotConfirmedException.class)) {
                            throw new UserNotConfirmedException();
                        }
                    }
                });
    }

    /**
     * If apiEndpointsObservable.fetch() completes empty, flatMap never runs, no deletion request
     * is sent, and the result is empty too.
     */
    public Maybe<UserDeleteStatus> deleteRequest(final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserDeleteStatus> >() {
                    @Override
                    public MaybeSource<UserDeleteStatus> apply(final ApiEndpoints apiEndpoints)  {
                        return deleteRequest(Hal.safe(apiEndpoints.deleteUser), user);
                    }
                });
    }

    private Maybe<UserDeleteStatus> deleteRequest(final String apiEndpointsDeleteUser, final User user) {
        return apiObservable.deleteRequest(apiEndpointsDeleteUser, user);
    }

    /**
     * Uses the same deleteUser link as deleteRequest. The two differ only in which UserRao method
     * ApiObservable calls.
     */
    public Maybe<UserDeleteStatus> cancelDeleteRequest(final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserDeleteStatus> >() {
                    @Override
                    public MaybeSource<UserDeleteStatus> apply(final ApiEndpoints apiEndpoints)  {
                        return cancelDeleteRequest(Hal.safe(apiEndpoints.deleteUser), user);
                    }
                });
    }

    private Maybe<UserDeleteStatus> cancelDeleteRequest(final String apiEndpointsDeleteUser, final User user) {
        return apiObservable.cancelDeleteRequest(apiEndpointsDeleteUser, user);
    }

    /**
     * Also builds on the deleteUser link. The Maybe is empty if UserRao.deleteStatus returns null.
     */
    public Maybe<UserDeleteStatus> deleteStatus(final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserDeleteStatus> >() {
                    @Override
                    public MaybeSource<UserDeleteStatus> apply(final ApiEndpoints apiEndpoints)  {
                        return deleteStatus(Hal.safe(apiEndpoints.deleteUser), user);
                    }
                });
    }

    private Maybe<UserDeleteStatus> deleteStatus(final String apiEndpointsDeleteUser, final User user) {
        return apiObservable.deleteStatus(apiEndpointsDeleteUser, user);
    }

    /**
     * Local-only cleanup with no endpoint lookup. It emits true once the offline information rows
     * are deleted.
     */
    public Maybe<Boolean> deleteUserOfflineInformation() {
        return dataObservable.deleteUserOfflineInformation();
    }

    /**
     * Like the method above, emits true or fails, and never emits false.
     */
    public Maybe<Boolean> deleteAllAnonymousInactive() {
        return dataObservable.deleteAllAnonymousInactive();
    }
}
