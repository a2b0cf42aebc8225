/*
 * Wraps a remote avatar API and a local avatar store behind RxJava Maybe chains, for reading a
 * user's avatar and for purchasing, wearing and undressing items. Each public online method first
 * resolves the current endpoint URLs through ApiEndpointsObservable, then hands them to a private
 * overload that calls ApiObservable; offline methods go straight to DataObservable. Reads turn an
 * empty result into a UserAvatarUndefinedException, so callers can chain fallbacks with
 * onErrorResumeWith, and the ensure methods patch incomplete avatars by merging them with the
 * default one. Item actions first need a raw avatar, preferring the local copy, to pick the
 * representation id for the requested body type.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAvatars;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAvatarUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserAvatarObservable {

    /**
     * Remote side: fetches raw avatars and sends purchase, wear and undress requests to the
     * endpoint URLs passed in.
     */
    private final ApiObservable apiObservable;
    /**
     * Local side: stores raw avatars, reads parsed and raw avatars, supplies the default avatar
     * and applies offline item changes.
     */
    private final DataObservable dataObservable;
    /**
     * Supplies the ApiEndpoints record whose URLs every public online method needs before it can
     * call apiObservable.
     */
    private final ApiEndpointsObservable apiEndpointsObservable;

    public UserAvatarObservable(ApiObservable apiObservable,
                                DataObservable dataObservable,
                                ApiEndpointsObservable apiEndpointsObservable) {
        super();
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    /**
     * Chains to the three-argument constructor with one Fi.get result per collaborator class, so
     * both constructors set the same three fields.
     */
    public UserAvatarObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * Resolves the endpoints first, so an empty or failing endpoint lookup ends the chain before
     * any avatar request. The profiles URL goes through Hal.safe, while the two avatar URLs are
     * passed unchanged.
     */
    public Maybe<UserAvatar.Raw> fetchOnlineUserAvatarRaw(final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserAvatar.Raw>>() {
                    @Override
                    public MaybeSource<UserAvatar.Raw> apply(ApiEndpoints apiEndpoints) throws Exception {
                        return fetchOnlineUserAvatarRaw(
                                Hal.safe(apiEndpoints.profiles),
                                apiEndpoints.avatarRepresentation,
                                apiEndpoints.avatarPurchased,
                                user
                        );
                    }
                });
    }

    /**
     * Reads the raw avatar without touching the local store, unlike fetchOnlineUserAvatar. The
     * item actions use it only as a fallback when no complete local raw avatar can be read.
     */
    private Maybe<UserAvatar.Raw> fetchOnlineUserAvatarRaw(
            final String apiEndpointProfiles,
            final String apiEndpointAvatarRepresentation,
            final String apiEndpointAvatarPurchased,
            final User user) {
        return apiObservable
                .fetchUserAvatar(
                        apiEndpointProfiles,
                        apiEndpointAvatarRepresentation,
                        apiEndpointAvatarPurchased,
                        user
                )
                .doOnEvent(new BiConsumer<UserAvatar.Raw, Throwable>() {
                    @Override
                    public void accept(
                            UserAvatar.Raw userAvatarRaw,
                            Throwable throwable) throws UserAvatarUndefinedException {
                        // doOnEvent runs on success, on completion without a value and on error;
                        // in the last two cases the value is null. An empty Maybe therefore
                        // becomes an error carrying UserAvatarUndefinedException, and an upstream
                        // error also reaches this check and is raised together with it.
                        if (userAvatarRaw == null) {
                            throw new UserAvatarUndefinedException();
                        }
                    }
                });
    }

    /**
     * Besides the empty check, this local raw read also fails when the stored raw avatar is
     * incomplete. The item actions then fall through to the online raw avatar instead of taking a
     * representation id from a partial record.
     */
    public Maybe<UserAvatar.Raw> fetchLocalUserAvatarRaw(final User user) {
        return dataObservable.fetchRaw(user)
                .doOnEvent(new BiConsumer<UserAvatar.Raw, Throwable>() {
                    @Override
                    public void accept(
                            UserAvatar.Raw userAvatarRaw,
                            Throwable throwable) throws UserAvatarUndefinedException {
                        if (userAvatarRaw == null) {
                            throw new UserAvatarUndefinedException();
                        }
                        // Runs only after the null check has passed, because isIncomplete receives
                        // the value directly; after an empty or error event only the null branch
                        // applies.
                        if (UserAvatars.isIncomplete(userAvatarRaw)) {
                            throw new UserAvatarUndefinedException();
                        }
                    }
                });
    }

    /**
     * Same endpoint-first pattern as fetchOnlineUserAvatarRaw, but the private overload also saves
     * the result locally.
     */
    public Maybe<UserAvatar> fetchOnlineUserAvatar(final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(ApiEndpoints apiEndpoints) throws Exception {
                        return fetchOnlineUserAvatar(
                                Hal.safe(apiEndpoints.profiles),
                                apiEndpoints.avatarRepresentation,
                                apiEndpoints.avatarPurchased,
                                user
                        );
                    }
                });
    }

    /**
     * The fetched raw avatar is saved locally before being read back. The returned UserAvatar is
     * therefore the one produced by the local store, and later offline and local calls see the
     * fresh copy.
     */
    private Maybe<UserAvatar> fetchOnlineUserAvatar(
            final String apiEndpointProfiles,
            final String apiEndpointAvatarRepresentation,
            final String apiEndpointAvatarPurchased,
            final User user) {
        return apiObservable
                .fetchUserAvatar(
                        apiEndpointProfiles,
                        apiEndpointAvatarRepresentation,
                        apiEndpointAvatarPurchased,
                        user
                )
                .flatMap(new Function<UserAvatar.Raw, MaybeSource<UserAvatar.Raw>>() {
                    @Override
                    public MaybeSource<UserAvatar.Raw> apply(final UserAvatar.Raw userAvatarRaw) throws Exception {
                        return dataObservable.store(userAvatarRaw, user);
                    }
                })
                .flatMap(new Function<UserAvatar.Raw, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(final UserAvatar.Raw raw) throws Exception {
                        // The raw value emitted by store is ignored and the avatar is re-read for
                        // the user. flatMap subscribes here only after store emits, so the read
                        // follows the write. If store completes empty, this step is skipped and
                        // the final check turns that into UserAvatarUndefinedException.
                        return dataObservable.fetch(user);
                    }
                })
                .doOnEvent(new BiConsumer<UserAvatar, Throwable>() {
                    @Override
                    public void accept(
                            UserAvatar userAvatar,
                            Throwable throwable) throws UserAvatarUndefinedException {
                        if (userAvatar == null) {
                            throw new UserAvatarUndefinedException();
                        }
                    }
                });
    }

    /**
     * Local parsed read with the same empty-to-error rule as the online read, so it can serve as
     * the onErrorResumeWith target in ensureOnlineUserAvatar.
     */
    public Maybe<UserAvatar> fetchLocalUserAvatar(final User user) {
        return dataObservable.fetch(user)
                .doOnEvent(new BiConsumer<UserAvatar, Throwable>() {
                    @Override
                    public void accept(
                            UserAvatar userAvatar,
                            Throwable throwable) throws UserAvatarUndefinedException {
                        if (userAvatar == null) {
                            throw new UserAvatarUndefinedException();
                        }
                    }
                });
    }

    /**
     * Passes the local default avatar straight through with no empty check, unlike the other
     * reads.
     */
    public Maybe<UserAvatar> fetchDefaultUserAvatar() {
        return dataObservable.fetchDefault();
    }

    /**
     * Hands the dressed and purchased item lists to the local store for merging with the default
     * avatar; both ensure methods call this when an avatar is incomplete.
     */
    public Maybe<UserAvatar> mergeWithDefaultUserAvatar(
            List<AvatarOfflineBundleItem> dressed,
            List<AvatarOfflineBundleItem> purchased) {
        return dataObservable.mergeWithDefault(dressed, purchased);
    }

    /**
     * Tries the online read, which also refreshes the local copy, and falls back to the locally
     * stored avatar on any error, including an empty online result. The avatar that arrives is
     * returned as it is if complete; otherwise it is replaced by the merge of its dressed and
     * purchased lists with the default avatar. If both reads fail, the local read's error is
     * passed on.
     */
    public Maybe<UserAvatar> ensureOnlineUserAvatar(final User user) {
        return fetchOnlineUserAvatar(user)
                .onErrorResumeWith(fetchLocalUserAvatar(user))
                .flatMap(new Function<UserAvatar, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(UserAvatar userAvatar) throws Exception {
                        if (UserAvatars.isIncomplete(userAvatar)) {
                            return mergeWithDefaultUserAvatar(userAvatar.dressed, userAvatar.purchased);
                        } else {
                            return Maybe.just(userAvatar);
                        }
                    }
                });
    }

    /**
     * Same completion step as ensureOnlineUserAvatar but without network access; a missing local
     * avatar ends in UserAvatarUndefinedException.
     */
    public Maybe<UserAvatar> ensureLocalUserAvatar(final User user) {
        return fetchLocalUserAvatar(user)
                .flatMap(new Function<UserAvatar, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(UserAvatar userAvatar) throws Exception {
                        if (UserAvatars.isIncomplete(userAvatar)) {
                            return mergeWithDefaultUserAvatar(userAvatar.dressed, userAvatar.purchased);
                        } else {
                            return Maybe.just(userAvatar);
                        }
                    }
                });
    }

    /**
     * Only the purchase URL is taken from this endpoint record; the raw avatar that supplies the
     * representation id is read in the private overload.
     */
    public Maybe<Boolean> purchaseOnline(final User user,
                                         final String bodyType,
                                         final long itemId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) throws Exception {
                        return purchaseOnline(
                                apiEndpoints.avatarPurchase,
                                user,
                                bodyType,
                                itemId
                        );
                    }
                });
    }

    /**
     * Prefers the complete local raw avatar and reads the online raw only when that fails; the
     * online fallback resolves the endpoints again on its own. For example, bodyType "ROOM" sends
     * userAvatarRaw.roomRepresentation together with itemId to the purchase URL.
     */
    private Maybe<Boolean> purchaseOnline(final String apiEndpointPurchase,
                                          final User user,
                                          final String bodyType,
                                          final long itemId) {
        return fetchLocalUserAvatarRaw(user)
                .onErrorResumeWith(fetchOnlineUserAvatarRaw(user))
                .flatMap(new Function<UserAvatar.Raw, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(UserAvatar.Raw userAvatarRaw) throws Exception {
                        return apiObservable
                                .purchase(
                                        apiEndpointPurchase,
                                        user,
                                        getRepresentationByBodyType(userAvatarRaw, bodyType),
                                        itemId
                                );
                    }
                });
    }

    /**
     * The offline variant needs no body type or representation id; only the user and itemId reach
     * the local store.
     */
    public Maybe<Boolean> purchaseOffline(User user, long itemId) {
        return dataObservable.purchase(user, itemId);
    }

    /**
     * Takes the wear URL from the endpoints; the body type and item id pass through unchanged.
     */
    public Maybe<Boolean> wearOnline(final User user,
                                     final String bodyType,
                                     final long itemId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) throws Exception {
                        return wearOnline(
                                apiEndpoints.avatarWear,
                                user,
                                bodyType,
                                itemId
                        );
                    }
                });
    }

    /**
     * Same raw-avatar selection as the purchase overload. Only a failing local read triggers the
     * online raw fetch, so a wear request never uses a partial local record.
     */
    private Maybe<Boolean> wearOnline(final String apiEndpointWear,
                                      final User user,
                                      final String bodyType,
                                      final long itemId) {
        return fetchLocalUserAvatarRaw(user)
                .onErrorResumeWith(fetchOnlineUserAvatarRaw(user))
                .flatMap(new Function<UserAvatar.Raw, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(UserAvatar.Raw userAvatarRaw) throws Exception {
                        return apiObservable
                                .wear(
                                        apiEndpointWear,
                                        user,
                                        getRepresentationByBodyType(userAvatarRaw, bodyType),
                                        itemId
                                );
                    }
                });
    }

    /**
     * Offline wear goes straight to the local store by item id.
     */
    public Maybe<Boolean> wearOffline(User user, long itemId) {
        return dataObservable.wear(user, itemId);
    }

    /**
     * Takes the undress URL from the endpoints; the body type and item id pass through unchanged.
     */
    public Maybe<Boolean> undressOnline(final User user,
                                        final String bodyType,
                                        final long itemId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) throws Exception {
                        return undressOnline(
                                apiEndpoints.avatarUndress,
                                user,
                                bodyType,
                                itemId
                        );
                    }
                });
    }

    /**
     * Same raw-avatar selection as the purchase and wear overloads, with the undress URL as
     * target.
     */
    private Maybe<Boolean> undressOnline(final String apiEndpointUndress,
                                         final User user,
                                         final String bodyType,
                                         final long itemId) {
        return fetchLocalUserAvatarRaw(user)
                .onErrorResumeWith(fetchOnlineUserAvatarRaw(user))
                .flatMap(new Function<UserAvatar.Raw, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(UserAvatar.Raw userAvatarRaw) throws Exception {
                        return apiObservable
                                .undress(
                                        apiEndpointUndress,
                                        user,
                                        getRepresentationByBodyType(userAvatarRaw, bodyType),
                                        itemId
                                );
                    }
                });
    }

    /**
     * Offline undress goes straight to the local store by item id.
     */
    public Maybe<Boolean> undressOffline(User user, long itemId) {
        return dataObservable.undress(user, itemId);
    }

    /**
     * Maps a body type name to the matching representation id of the raw avatar by exact,
     * case-sensitive comparison: "MINI_AVATAR" yields miniAvatarRepresentation. A null bodyType
     * throws NullPointerException at the first equals.
     */
    private long getRepresentationByBodyType(UserAvatar.Raw userAvatarRaw, String bodyType) {
        if (bodyType.equals("AVATAR")) {
            return userAvatarRaw.avatarRepresentation;
        } else if (bodyType.equals("MINI_AVATAR")) {
            return userAvatarRaw.miniAvatarRepresentation;
        } else if (bodyType.equals("ROOM")) {
            return userAvatarRaw.roomRepresentation;
        } else {
            // Any other name, such as "avatar" in lower case, reaches here and sends
            // representation 0 to the API call.
            return 0l;
        }
    }

}
