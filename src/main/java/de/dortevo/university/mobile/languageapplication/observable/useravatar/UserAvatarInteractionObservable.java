/*
 * Runs avatar purchase, wear and undress actions, each in an online and an offline form, and turns
 * each into one Maybe that emits a UserAvatarInteraction. Every method follows the same chain:
 * call the action on UserAvatarObservable, reload the user's avatar, reload the user's virtual
 * money, write a USER_AVATAR_CHANGE log entry only when the action reported success, then build
 * the result. The result is built from values kept in AtomicReferences created for that call. Each
 * stage runs only after the previous Maybe emits, so an empty or failing step stops the chain and
 * no interaction is emitted.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class UserAvatarInteractionObservable {
    /**
     * Performs the avatar actions and reloads the avatar afterwards, from the online or the local
     * source depending on the method.
     */
    private final UserAvatarObservable userAvatarObservable;
    /**
     * Supplies the balance included in each result, using fetchVirtualMoney in the online methods
     * and fetchLocalVirtualMoney in the offline ones.
     */
    private final VirtualMoneyObservable virtualMoneyObservable;
    /**
     * Writes the change entry, with detail "online" or "offline", only after a successful action.
     */
    private final UserLogObservable userLogObservable;

    /**
     * Stores the collaborators exactly as given, with no null check, so a null one fails only when
     * a method that uses it runs.
     */
    public UserAvatarInteractionObservable(
            UserAvatarObservable userAvatarObservable,
            VirtualMoneyObservable virtualMoneyObservable,
            UserLogObservable userLogObservable
    ) {
        this.userAvatarObservable = userAvatarObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.userLogObservable = userLogObservable;
    }

    /**
     * Delegates to the three-argument constructor with whatever Fi.get returns for each
     * collaborator class.
     */
    public UserAvatarInteractionObservable() {
        this(
                Fi.get(UserAvatarObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(UserLogObservable.class)
        );
    }

    /**
     * Buys the item through the online path and emits a "purchase" interaction holding the success
     * flag, the reloaded online avatar and the reloaded balance.
     */
    public Maybe<UserAvatarInteraction> purchaseOnline(final User user, final long itemId) {
        // Each flatMap stage receives only the previous stage's value, so these references carry
        // earlier values forward to the final stage. They are created once per call, so
        // subscribing to the returned Maybe twice reuses the same references.
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // The "AVATAR" argument is passed as the item type for the online purchase.
        return userAvatarObservable.purchaseOnline(user, "AVATAR", itemId)
                .flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        // The flag is recorded before the avatar reload, and the reload happens
                        // whether the purchase succeeded or not.
                        successAtomicReference.set(success);

                        // Reloading after the purchase attempt lets the result show the avatar as
                        // it is after the action.
                        return userAvatarObservable.fetchOnlineUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // Fetched after the purchase so that the result carries the balance after
                        // any deduction the purchase made.
                        return virtualMoneyObservable.fetchVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // The stored flag is unboxed here to choose between writing a log entry
                        // and emitting a placeholder.
                        if ((Boolean) successAtomicReference.get()) {
                            // Writes an entry for this user with type "USER_AVATAR_CHANGE" and
                            // detail "online".
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "online"
                            );
                        } else {
                            // A placeholder log is emitted instead of an empty Maybe. An empty
                            // result would make the next flatMap complete empty, and a failed
                            // purchase would then produce no interaction at all.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(
                            UserLog userLog
                    ) {
                        // The log value is ignored. The result is assembled from the three stored
                        // values under the "purchase" label.
                        return Maybe.just(
                                new UserAvatarInteraction(
                                        "purchase",
                                        (Boolean) successAtomicReference.get(),
                                        (UserAvatar) userAvatarAtomicReference.get(),
                                        (VirtualMoney) virtualMoneyAtomicReference.get()
                                )
                        );
                    }
                });
    }

    /**
     * Local counterpart of purchaseOnline: the same stages, but with local avatar and money
     * sources and an "offline" log detail.
     */
    public Maybe<UserAvatarInteraction> purchaseOffline(final User user, final long itemId) {
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // Unlike the online purchase, no item type string is passed here.
        return userAvatarObservable.purchaseOffline(user, itemId)
                .flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        successAtomicReference.set(success);

                        // Reads the avatar from local storage so that the result matches the
                        // offline purchase just made.
                        return userAvatarObservable.fetchLocalUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // The local balance is used so that the offline path does not depend on
                        // the online money source.
                        return virtualMoneyObservable.fetchLocalVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // As in the online path, success selects between a real log write and a
                        // placeholder that keeps the chain emitting.
                        if ((Boolean) successAtomicReference.get()) {
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "offline"
                            );
                        } else {
                            // The placeholder is needed so that the final stage still runs and
                            // reports success as false.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(
                            UserLog userLog
                    ) {
                        // The stored values are combined under the "purchase" label, the same
                        // label the online variant uses.
                        return Maybe.just(
                                new UserAvatarInteraction(
                                        "purchase",
                                        (Boolean) successAtomicReference.get(),
                                        (UserAvatar) userAvatarAtomicReference.get(),
                                        (VirtualMoney) virtualMoneyAtomicReference.get()
                                )
                        );
                    }
                });
    }

    /**
     * Puts the item on both the "AVATAR" and the "MINI_AVATAR" slot online, then reloads the
     * avatar and balance and emits a "wear" interaction.
     */
    public Maybe<UserAvatarInteraction> wearOnline(final User user, final long itemId) {
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // The first call's Boolean is discarded by the next stage; it only has to emit for the
        // chain to continue.
        return userAvatarObservable.wearOnline(user, "AVATAR", itemId)
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(Boolean aBoolean) {
                        // The same item is worn on the mini avatar, and only this second result
                        // becomes the success flag. For example, AVATAR true and MINI_AVATAR false
                        // give success false, so no log is written.
                        return userAvatarObservable.wearOnline(user, "MINI_AVATAR", itemId);
                    }
                }).flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        // The flag stored here is the mini-avatar result, not the result of the
                        // first wear call.
                        successAtomicReference.set(success);

                        // Reloaded online so that the result shows both wear calls applied.
                        return userAvatarObservable.fetchOnlineUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // The balance is included even though wearing does not itself pass any
                        // money value.
                        return virtualMoneyObservable.fetchVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // The log entry is written only when the mini-avatar wear reported
                        // success.
                        if ((Boolean) successAtomicReference.get()) {
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "online"
                            );
                        } else {
                            // The placeholder keeps the chain emitting when wearing fails.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                            @Override
                            public MaybeSource<UserAvatarInteraction> apply(
                                    UserLog userLog
                            ) {
                                // The interaction is built with the "wear" label from the stored
                                // flag, avatar and balance.
                                return Maybe.just(
                                        new UserAvatarInteraction(
                                                "wear",
                                                (Boolean) successAtomicReference.get(),
                                                (UserAvatar) userAvatarAtomicReference.get(),
                                                (VirtualMoney) virtualMoneyAtomicReference.get()
                                        )
                                );
                            }
                        });
    }

    /**
     * Offline wear makes a single wearOffline call with no mini-avatar step, then reloads local
     * avatar and money.
     */
    public Maybe<UserAvatarInteraction> wearOffline(final User user, final long itemId) {
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // No slot or type string is given. The offline call takes only the user and the item id.
        return userAvatarObservable.wearOffline(user, itemId)
                .flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        successAtomicReference.set(success);

                        // A local reload matches the local wear that was just performed.
                        return userAvatarObservable.fetchLocalUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // The local balance is read for the result. The wear action itself does
                        // not use it.
                        return virtualMoneyObservable.fetchLocalVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // Success decides whether an "offline" change entry is written.
                        if ((Boolean) successAtomicReference.get()) {
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "offline"
                            );
                        } else {
                            // The placeholder lets a failed wear still reach the final stage.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(
                            UserLog userLog
                    ) {
                        // The interaction carries the "wear" label, the same as the online wear.
                        return Maybe.just(
                                new UserAvatarInteraction(
                                        "wear",
                                        (Boolean) successAtomicReference.get(),
                                        (UserAvatar) userAvatarAtomicReference.get(),
                                        (VirtualMoney) virtualMoneyAtomicReference.get()
                                )
                        );
                    }
                });
    }

    /**
     * Removes the item from both the "AVATAR" and "MINI_AVATAR" slots online and emits an
     * "undress" interaction built the same way as in wearOnline.
     */
    public Maybe<UserAvatarInteraction> undressOnline(final User user, final long itemId) {
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // The first undress result is not stored; the next stage only waits for it to emit.
        return userAvatarObservable.undressOnline(user, "AVATAR", itemId)
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(Boolean aBoolean) {
                        // Only the mini-avatar undress result becomes the success flag, so a
                        // failure on the first slot is not reported as long as this call emits
                        // true.
                        return userAvatarObservable.undressOnline(user, "MINI_AVATAR", itemId);
                    }
                }).flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        successAtomicReference.set(success);

                        // Reloaded online after both undress calls so that the result shows the
                        // item removed.
                        return userAvatarObservable.fetchOnlineUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // The balance is fetched online for the result, in the same way as the
                        // other online methods.
                        return virtualMoneyObservable.fetchVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // A log entry is written only when the mini-avatar undress reported
                        // success.
                        if ((Boolean) successAtomicReference.get()) {
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "online"
                            );
                        } else {
                            // The placeholder keeps the final stage reachable when the undress
                            // fails.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(
                            UserLog userLog
                    ) {
                        // The result is built with the "undress" label from the values stored
                        // earlier in this call.
                        return Maybe.just(
                                new UserAvatarInteraction(
                                        "undress",
                                        (Boolean) successAtomicReference.get(),
                                        (UserAvatar) userAvatarAtomicReference.get(),
                                        (VirtualMoney) virtualMoneyAtomicReference.get()
                                )
                        );
                    }
                });
    }

    /**
     * Offline undress makes a single undressOffline call, then reloads local avatar and money and
     * emits an "undress" interaction.
     */
    public Maybe<UserAvatarInteraction> undressOffline(final User user, final long itemId) {
        AtomicReference<Object> successAtomicReference = new AtomicReference<>();
        AtomicReference<Object> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Object> virtualMoneyAtomicReference = new AtomicReference<>();

        // As with the other offline actions, only the user and item id are passed, with no slot
        // string.
        return userAvatarObservable.undressOffline(user, itemId)
                .flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(Boolean success) {
                        successAtomicReference.set(success);

                        // A local reload reflects the offline undress just applied.
                        return userAvatarObservable.fetchLocalUserAvatar(user);
                    }
                }).flatMap(new Function<UserAvatar, MaybeSource<VirtualMoney>>() {
                    @Override
                    public MaybeSource<VirtualMoney> apply(UserAvatar userAvatar) {
                        userAvatarAtomicReference.set(userAvatar);

                        // The local balance source is used, matching the other offline methods.
                        return virtualMoneyObservable.fetchLocalVirtualMoney(user);
                    }
                }).flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
                    @Override
                    public MaybeSource<UserLog> apply(VirtualMoney virtualMoney) {
                        virtualMoneyAtomicReference.set(virtualMoney);

                        // A successful undress writes a change entry with detail "offline".
                        if ((Boolean) successAtomicReference.get()) {
                            return userLogObservable.logOnly(
                                    user.userId, "USER_AVATAR_CHANGE", "offline"
                            );
                        } else {
                            // A failed undress still reaches the final stage through this
                            // placeholder log.
                            return Maybe.just(new UserLog(0, null, null,null,  null));
                        }
                    }
                }).flatMap(new Function<UserLog, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(
                            UserLog userLog
                    ) {
                        // The final stage builds the interaction from the stored values, and only
                        // the "undress" label sets it apart from the other offline methods.
                        return Maybe.just(
                                new UserAvatarInteraction(
                                        "undress",
                                        (Boolean) successAtomicReference.get(),
                                        (UserAvatar) userAvatarAtomicReference.get(),
                                        (VirtualMoney) virtualMoneyAtomicReference.get()
                                )
                        );
                    }
                });
    }
}
