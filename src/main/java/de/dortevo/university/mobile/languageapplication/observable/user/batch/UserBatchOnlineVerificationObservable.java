/*
 * Decides whether a user, identified by an authentication key, currently wears any avatar item
 * that the offline avatar bundles mark as hidden. The public isGenerated first loads the API
 * endpoints. It then logs in through either the secret-code or the personal sign-in endpoint,
 * fetches the user's online avatar, and hands its dressed item ids to checkIsGenerated. That step
 * loads the offline bundles, collects their hidden item ids and reports true on the first overlap.
 * Every step is chained lazily through RxJava Maybes, so nothing runs until the caller subscribes,
 * and a source that completes empty ends the chain without a value.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.batch;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAuthorizations;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserBatchOnlineVerificationFailedException;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserBatchOnlineVerificationObservable {
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ApiObservable authenticationApiObservable;
    private final UserAvatarObservable userAvatarObservable;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;

    public UserBatchOnlineVerificationObservable(final ApiEndpointsObservable apiEndpointsObservable,
                                                 final ApiObservable authenticationApiObservable,
                                                 final UserAvatarObservable userAvatarObservable,
                                                 final AvatarOfflineBundleObservable avatarOfflineBundleObservable) {
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.authenticationApiObservable = authenticationApiObservable;
        this.userAvatarObservable = userAvatarObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
    }

    public UserBatchOnlineVerificationObservable() {
        this(
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(ApiObservable.class),
                Fi.get(UserAvatarObservable.class),
                Fi.get(AvatarOfflineBundleObservable.class)
        );
    }

    /**
     * Entry point: the signIn and signInSecretCode endpoint strings are passed through Hal.safe
     * before use. If the endpoint fetch completes empty, the returned Maybe also completes empty
     * rather than emitting false.
     */
    public Maybe<Boolean> isGenerated(final String authenticationKey) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                return isGenerated(Hal.safe(apiEndpoints.signIn), Hal.safe(apiEndpoints.signInSecretCode), authenticationKey);
            }
        });
    }

    private Maybe<Boolean> isGenerated(final String apiEndpointsSignIn, final String apiEndpointsSignInSecretCode,
                                       final String authenticationKey) {
        // Keys that UserAuthorizations.isSecret accepts go to the secret-code sign-in endpoint;
        // any other key uses the plain personal sign-in endpoint.
        return (UserAuthorizations.isSecret(authenticationKey) ?
                authenticationApiObservable.loginPersonalSecretCode(apiEndpointsSignInSecretCode, authenticationKey) :
                authenticationApiObservable.loginPersonal(apiEndpointsSignIn, authenticationKey)
        ).flatMap(new Function<User, MaybeSource<UserAvatar.Raw>>() {
            @Override
            public MaybeSource<UserAvatar.Raw> apply(final User user) {
                return userAvatarObservable.fetchOnlineUserAvatarRaw(user);
            }
        }).flatMap(new Function<UserAvatar.Raw, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final UserAvatar.Raw raw) {
                // Only the dressed id list of the raw avatar matters for the verdict; the rest of
                // the avatar is ignored.
                return checkIsGenerated(raw.dressed);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws UserBatchOnlineVerificationFailedException {
                throw new UserBatchOnlineVerificationFailedException(throwable);
            }
        });
    }

    /**
     * Flattens the items of every offline bundle into a list of the ids whose hidden flag is set;
     * each id appears once even when several bundles list it. Example: bundles [{5 hidden, 7
     * visible}] and [{5 hidden}] give [5].
     */
    private Maybe<List<Long>> fetchHiddenItems() {
        return avatarOfflineBundleObservable.fetchAvatarOfflineBundleBodies().flatMap(new Function<List<AvatarOfflineBundleBody>, MaybeSource<List<Long>>>() {
            @Override
            public MaybeSource<List<Long>> apply(final List<AvatarOfflineBundleBody> avatarOfflineBundleBodies) {
                List<Long> hidden = new ArrayList<>();
                for (AvatarOfflineBundleBody avatarOfflineBundleBody : avatarOfflineBundleBodies) {
                    for (AvatarOfflineBundleItem item : avatarOfflineBundleBody.items) {
                        if (item.hidden && !hidden.contains(item.id)) {
                            hidden.add(item.id);
                        }
                    }
                }
                return Maybe.just(hidden);
            }
        });
    }

    /**
     * Fetches the hidden ids anew on every call, then scans dressed in order and emits true at the
     * first id that is also hidden. Example: dressed [3, 5] with hidden [5] yields true; an empty
     * dressed list, or no overlap, yields false.
     */
    private Maybe<Boolean> checkIsGenerated(final List<Long> dressed) {
        return fetchHiddenItems().flatMap(new Function<List<Long>, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final List<Long> hidden) {
                for (Long dressedId : dressed) {
                    if (hidden.contains(dressedId)) {
                        return Maybe.just(true);
                    }
                }
                return Maybe.just(false);
            }
        });
    }
}
