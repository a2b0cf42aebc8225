/*
 * Wraps the blocking avatar calls of UserAvatarRao in Maybe sources that run on the io scheduler,
 * so callers can compose remote avatar operations reactively. Every endpoint string, user and id
 * is passed through unchanged. Exceptions never reach subscribers as errors. A failed avatar fetch
 * becomes an empty Maybe, and a failed purchase, wear or undress becomes false.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.api.rao.UserAvatarRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    /**
     * Performs the actual remote requests; every method here delegates to it inside a try block.
     */
    private final UserAvatarRao userAvatarRao;

    public ApiObservable(final UserAvatarRao userAvatarRao) {
        this.userAvatarRao = userAvatarRao;
    }

    public ApiObservable() {
        this(Fi.get(UserAvatarRao.class));
    }

    /**
     * Emits the remote avatar state for the user, or completes empty if the call throws or returns
     * null.
     */
    public Maybe<UserAvatar.Raw> fetchUserAvatar(final String apiEndpointProfiles,
                                                 final String apiEndpointAvatarRepresentation,
                                                 final String apiEndpointAvatarPurchased,
                                                 final User user) {
        return Maybe
                .fromCallable(new Callable<UserAvatar.Raw>() {
                    @Override
                    public UserAvatar.Raw call() {
                        try {
                            return userAvatarRao.fetchUserAvatar(
                                    apiEndpointProfiles,
                                    apiEndpointAvatarRepresentation,
                                    apiEndpointAvatarPurchased,
                                    user
                            );
                        } catch (Exception exception) {
                            // Returning null from the callable makes Maybe.fromCallable complete
                            // without a value, so subscribers see an empty result rather than an
                            // error.
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits whatever UserAvatarRao.purchase returns for the item in the given representation.
     */
    public Maybe<Boolean> purchase(final String apiEndpointPurchase,
                                   final User user,
                                   final long representation,
                                   final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            return userAvatarRao.purchase(
                                    apiEndpointPurchase,
                                    user,
                                    representation,
                                    itemId
                            );
                        } catch (Exception exception) {
                            // Any exception is reported as false, so callers cannot tell a thrown
                            // failure from a refused purchase.
                            return false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern as purchase, delegating to UserAvatarRao.wear.
     */
    public Maybe<Boolean> wear(final String apiEndpointWear,
                               final User user,
                               final long representation,
                               final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            return userAvatarRao.wear(
                                    apiEndpointWear,
                                    user,
                                    representation,
                                    itemId
                            );
                        } catch (Exception exception) {
                            // Failures are reported as false rather than as an error signal.
                            return false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern as purchase, delegating to UserAvatarRao.undress.
     */
    public Maybe<Boolean> undress(final String apiEndpointUndress,
                                  final User user,
                                  final long representation,
                                  final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            return userAvatarRao.undress(
                                    apiEndpointUndress,
                                    user,
                                    representation,
                                    itemId
                            );
                        } catch (Exception exception) {
                            // Failures are reported as false rather than as an error signal.
                            return false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
