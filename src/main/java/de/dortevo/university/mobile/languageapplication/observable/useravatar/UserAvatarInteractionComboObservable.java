/*
 * Buys an avatar item online, puts it on both the "AVATAR" and "MINI_AVATAR" slots, and reports
 * the outcome. The result bundles an overall success flag, the refreshed avatar and the user's
 * virtual money. Each step is a flatMap on the previous Maybe, so calls run strictly in sequence.
 * An error or empty result at any step ends the chain without an interaction. Intermediate values
 * live in per-call AtomicReferences because the lambdas cannot reassign locals.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;

import io.reactivex.rxjava3.core.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class UserAvatarInteractionComboObservable {
    private final UserAvatarObservable userAvatarObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final UserLogObservable userLogObservable;

    public UserAvatarInteractionComboObservable(final UserAvatarObservable userAvatarObservable,
                                                final VirtualMoneyObservable virtualMoneyObservable,
                                                final UserLogObservable userLogObservable) {
        this.userAvatarObservable = userAvatarObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.userLogObservable = userLogObservable;
    }

    public UserAvatarInteractionComboObservable() {
        this(Fi.get(UserAvatarObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(UserLogObservable.class));
    }

    public Maybe<UserAvatarInteraction> addToUser(final User user, final long itemId) {
        AtomicReference<Boolean> successAtomicReference = new AtomicReference<>();
        AtomicReference<UserAvatar> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<VirtualMoney> virtualMoneyAtomicReference = new AtomicReference<>();

        successAtomicReference.set(true);

        // The first online fetch's value is ignored. It only has to emit for the purchase to run.
        return userAvatarObservable.fetchOnlineUserAvatar(user).flatMap(userAvatar ->
                userAvatarObservable.purchaseOnline(user, "AVATAR", itemId)).flatMap(_success -> {
                    // The purchase result replaces the initial true. A failed purchase (false)
                    // does not stop the chain, so both wear calls are still attempted.
                    successAtomicReference.set(_success);
                    return userAvatarObservable.wearOnline(user, "AVATAR", itemId);
        }).flatMap(_success -> {
            // The success flag is ANDed across steps. For example, purchase true, AVATAR wear
            // false and MINI_AVATAR wear true give false.
            successAtomicReference.set(successAtomicReference.get() && _success);
            return userAvatarObservable.wearOnline(user, "MINI_AVATAR", itemId);
        }).flatMap(_success -> {
            successAtomicReference.set(successAtomicReference.get() && _success);
            // The avatar is fetched again after the purchase and wear calls, so the returned
            // avatar reflects those changes.
            return userAvatarObservable.fetchOnlineUserAvatar(user);
        }).flatMap(userAvatar -> {
            userAvatarAtomicReference.set(userAvatar);
            return virtualMoneyObservable.fetchVirtualMoney(user);
        }).flatMap(virtualMoney -> {
            virtualMoneyAtomicReference.set(virtualMoney);
            // The log call's result is unused, but the interaction is only built once the log step
            // emits.
            return userLogObservable.logOnly(user.userId, "USER_AVATAR_CHANGE", "online");
        }).flatMap(userLog ->
                Maybe.just(new UserAvatarInteraction("purchaseAndWear",
                        successAtomicReference.get(),
                        userAvatarAtomicReference.get(),
                        virtualMoneyAtomicReference.get())));
    }
}
