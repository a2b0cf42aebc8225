/*
 * Wraps each user-related remote call in a lazy Maybe that runs on the IO scheduler when
 * subscribed. Every method follows the same pattern: an Exception from the remote call is caught
 * and replaced by null, and Maybe.fromCallable delivers null as an empty completion. Subscribers
 * therefore cannot tell a failed call from one that returned null. Each subscription performs the
 * call again.
 */
package de.dortevo.university.mobile.languageapplication.observable.user;

import de.dortevo.university.mobile.languageapplication.api.rao.UserRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final UserRao userRao;

    public ApiObservable(final UserRao userRao) {
        this.userRao = userRao;
    }

    public ApiObservable() {
        this(Fi.get(UserRao.class));
    }

    /**
     * Emits the online profile for the given user from the profiles endpoint, or completes empty
     * on a failure or a null answer.
     */
    public Maybe<UserOnlineProfile> fetchUserOnlineProfile(final String apiEndpointProfiles, final User user) {
        return Maybe.fromCallable(new Callable<UserOnlineProfile>() {
            @Override
            public UserOnlineProfile call() throws Exception {
                try {
                    return userRao.fetchUserOnlineProfile(apiEndpointProfiles, user);
                } catch (Exception ex) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Deprecated
    public Maybe<List<UserOfflineInformation>> fetchUserOfflineInformation(final String apiEndpointUserOfflineInformation) {
        return Maybe.fromCallable(new Callable<List<UserOfflineInformation>>() {
            @Override
            public List<UserOfflineInformation> call() throws Exception {
                try {
                    return userRao.fetchUserOfflineInformation(apiEndpointUserOfflineInformation);
                } catch (Exception ex) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits whatever the remote call returns, which need not be the instance passed in.
     */
    public Maybe<UserOnlineProfile> storeUserOnlineProfile(final String apiEndpointProfiles, final UserOnlineProfile userOnlineProfile, final User user) {
        return Maybe.fromCallable(new Callable<UserOnlineProfile>() {
            @Override
            public UserOnlineProfile call() throws Exception {
                try {
                    return userRao.storeUserOnlineProfile(apiEndpointProfiles, userOnlineProfile, user);
                } catch (Exception ex) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * languageCode is passed to the remote call unchanged, and an empty completion means the call
     * failed or returned null.
     */
    public Maybe<UserOnlineProfile> createUserOnlineProfile(final String apiEndpointProfiles, final User user, final String languageCode) {
        return Maybe.fromCallable(new Callable<UserOnlineProfile>() {
            @Override
            public UserOnlineProfile call() throws Exception {
                try {
                    return userRao.createUserOnlineProfile(apiEndpointProfiles, user, languageCode);
                } catch (Exception ex) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
