/*
 * Reads and writes a user's local avatar state: which catalogue bodies they use per type (AVATAR,
 * MINI_AVATAR, ROOM) with a representation id, which items they wear, which they own, and their
 * virtual money. The user tables hold only ids, so the read methods join them against the offline
 * bundle catalogue DAOs. fetchRaw returns bare ids, and store writes that same id form back,
 * replacing the user's rows. fetch, fetchDefault and mergeWithDefault build full UserAvatar
 * objects from catalogue entries. purchase, wear and undress change single rows. Every operation
 * runs its blocking DAO calls inside a Maybe on the io scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    /**
     * The two catalogue DAOs resolve body and item ids to their entries. The user DAOs hold
     * per-user rows keyed by user id, and the money DAO holds the user's balance.
     */
    private final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao;
    private final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao;
    private final UserAvatarBodyDao userAvatarBodyDao;
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;
    private final UserAvatarItemDressedDao userAvatarItemDressedDao;
    private final VirtualMoneyDao virtualMoneyDao;

    public DataObservable(final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao,
                          final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao,
                          final UserAvatarBodyDao userAvatarBodyDao,
                          final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao,
                          final UserAvatarItemDressedDao userAvatarItemDressedDao,
                          final VirtualMoneyDao virtualMoneyDao) {
        this.avatarOfflineBundleBodyDao = avatarOfflineBundleBodyDao;
        this.avatarOfflineBundleItemDao = avatarOfflineBundleItemDao;
        this.userAvatarBodyDao = userAvatarBodyDao;
        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
        this.userAvatarItemDressedDao = userAvatarItemDressedDao;
        this.virtualMoneyDao = virtualMoneyDao;
    }

    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodyDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleItemDao(),
                Fi.get(ApplicationDatabase.class).userAvatarBodyDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(),
                Fi.get(ApplicationDatabase.class).virtualMoneyDao()
        );
    }

    /**
     * Builds the id-only form of the user's avatar, the same shape that store accepts. It reads
     * body, dressed and purchased rows for the user and maps each body to its type through the
     * catalogue.
     */
    public Maybe<UserAvatar.Raw> fetchRaw(final User user) {
        return Maybe
                .fromCallable(new Callable<UserAvatar.Raw>() {
                    @Override
                    public UserAvatar.Raw call() {
                        List<UserAvatarBody> userAvatarBodies = userAvatarBodyDao.fetchAllByUserId(user.userId);
                        List<UserAvatarItemDressed> userAvatarItemDresseds = userAvatarItemDressedDao.fetchAllByUserId(user.userId);
                        List<UserAvatarItemPurchased> userAvatarItemPurchaseds = userAvatarItemPurchasedDao.fetchAllByUserId(user.userId);

                        UserAvatarBody userAvatarBody;
                        UserAvatarItemDressed userAvatarItemDressed;
                        UserAvatarItemPurchased userAvatarItemPurchased;
                        AvatarOfflineBundleBody avatarOfflineBundleBody;

                        // Zero marks a type the user has no body for; store relies on this and
                        // writes no row for a zero body.
                        long avatarBody = 0L;
                        long miniAvatarBody = 0L;
                        long roomBody = 0L;
                        long avatarRepresentation = 0L;
                        long miniAvatarRepresentation = 0L;
                        long roomRepresentation = 0L;
                        List<Long> dressed = new ArrayList<>();
                        List<Long> purchased = new ArrayList<>();

                        for (int i = 0, s = userAvatarBodies.size(); i < s; i++) {
                            userAvatarBody = userAvatarBodies.get(i);
                            avatarOfflineBundleBody = avatarOfflineBundleBodyDao.fetchById(
                                    userAvatarBody.bodyId
                            );
                            // A body row whose id is missing from the catalogue has no known type,
                            // so it contributes nothing and its type stays at zero.
                            if (avatarOfflineBundleBody == null) {
                                continue;
                            }
                            // If two rows resolve to the same type, the later one in the list
                            // overwrites the earlier. A type string other than the three listed is
                            // ignored.
                            if (avatarOfflineBundleBody.type.equals("AVATAR")) {
                                avatarBody = userAvatarBody.bodyId;
                                avatarRepresentation = userAvatarBody.representationId;
                            } else if (avatarOfflineBundleBody.type.equals("MINI_AVATAR")) {
                                miniAvatarBody = userAvatarBody.bodyId;
                                miniAvatarRepresentation = userAvatarBody.representationId;
                            } else if (avatarOfflineBundleBody.type.equals("ROOM")) {
                                roomBody = userAvatarBody.bodyId;
                                roomRepresentation = userAvatarBody.representationId;
                            }
                        }

                        // Dressed and purchased ids are copied without a catalogue check, unlike
                        // in fetch, so ids unknown to the catalogue still appear here.
                        for (int i = 0, s = userAvatarItemDresseds.size(); i < s; i++) {
                            userAvatarItemDressed = userAvatarItemDresseds.get(i);
                            dressed.add(userAvatarItemDressed.itemId);
                        }

                        for (int i = 0, s = userAvatarItemPurchaseds.size(); i < s; i++) {
                            userAvatarItemPurchased = userAvatarItemPurchaseds.get(i);
                            purchased.add(userAvatarItemPurchased.itemId);
                        }

                        return new UserAvatar.Raw(
                                avatarBody,
                                miniAvatarBody,
                                roomBody,
                                avatarRepresentation,
                                miniAvatarRepresentation,
                                roomRepresentation,
                                dressed,
                                purchased
                        );
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same traversal as fetchRaw, but each id is replaced by its catalogue entry. A type with no
     * body is left null with representation 0.
     */
    public Maybe<UserAvatar> fetch(final User user) {
        return Maybe
                .fromCallable(new Callable<UserAvatar>() {
                    @Override
                    public UserAvatar call() {
                        List<UserAvatarBody> userAvatarBodies = userAvatarBodyDao.fetchAllByUserId(user.userId);
                        List<UserAvatarItemDressed> userAvatarItemDresseds = userAvatarItemDressedDao.fetchAllByUserId(user.userId);
                        List<UserAvatarItemPurchased> userAvatarItemPurchaseds = userAvatarItemPurchasedDao.fetchAllByUserId(user.userId);

                        UserAvatarBody userAvatarBody;
                        UserAvatarItemDressed userAvatarItemDressed;
                        UserAvatarItemPurchased userAvatarItemPurchased;
                        AvatarOfflineBundleBody avatarOfflineBundleBody;
                        AvatarOfflineBundleItem avatarOfflineBundleItem;

                        AvatarOfflineBundleBody mAvatarBody = null;
                        AvatarOfflineBundleBody mMiniAvatarBody = null;
                        AvatarOfflineBundleBody mRoomBody = null;
                        long mAvatarRepresentation = 0L;
                        long mMiniAvatarRepresentation = 0L;
                        long mRoomRepresentation = 0L;
                        List<AvatarOfflineBundleItem> mDressed = new ArrayList<>();
                        List<AvatarOfflineBundleItem> mPurchased = new ArrayList<>();

                        for (int i = 0, s = userAvatarBodies.size(); i < s; i++) {
                            userAvatarBody = userAvatarBodies.get(i);
                            avatarOfflineBundleBody = avatarOfflineBundleBodyDao.fetchById(
                                    userAvatarBody.bodyId
                            );
                            // Bodies missing from the catalogue are skipped. As in fetchRaw, the
                            // last row of a given type wins.
                            if (avatarOfflineBundleBody != null) {
                                if (avatarOfflineBundleBody.type.equals("AVATAR")) {
                                    mAvatarBody = avatarOfflineBundleBody;
                                    mAvatarRepresentation = userAvatarBody.representationId;
                                } else if (avatarOfflineBundleBody.type.equals("MINI_AVATAR")) {
                                    mMiniAvatarBody = avatarOfflineBundleBody;
                                    mMiniAvatarRepresentation = userAvatarBody.representationId;
                                } else if (avatarOfflineBundleBody.type.equals("ROOM")) {
                                    mRoomBody = avatarOfflineBundleBody;
                                    mRoomRepresentation = userAvatarBody.representationId;
                                }
                            }
                        }

                        // Dressed items are resolved one by one, and ids absent from the catalogue
                        // are dropped. With dressed ids 3 and 8 where only 3 exists in the
                        // catalogue, the list holds just item 3.
                        for (int i = 0, s = userAvatarItemDresseds.size(); i < s; i++) {
                            userAvatarItemDressed = userAvatarItemDresseds.get(i);
                            avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(
                                    userAvatarItemDressed.itemId
                            );
                            if (avatarOfflineBundleItem != null) {
                                mDressed.add(avatarOfflineBundleItem);
                            }
                        }

                        // Purchased items are filtered the same way, so the list may be shorter
                        // than the user's purchase rows.
                        for (int i = 0, s = userAvatarItemPurchaseds.size(); i < s; i++) {
                            userAvatarItemPurchased = userAvatarItemPurchaseds.get(i);
                            avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(
                                    userAvatarItemPurchased.itemId
                            );
                            if (avatarOfflineBundleItem != null) {
                                mPurchased.add(avatarOfflineBundleItem);
                            }
                        }

                        return new UserAvatar(
                                mAvatarBody,
                                mMiniAvatarBody,
                                mRoomBody,
                                mAvatarRepresentation,
                                mMiniAvatarRepresentation,
                                mRoomRepresentation,
                                mDressed,
                                mPurchased
                        );
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Builds an avatar from the catalogue's active bodies alone, for use without any per-user
     * data. Representations stay 0 and both item lists are empty.
     */
    public Maybe<UserAvatar> fetchDefault() {
        return Maybe
                .fromCallable(new Callable<UserAvatar>() {
                    @Override
                    public UserAvatar call() {
                        AvatarOfflineBundleBody avatarOfflineBundleBody;
                        AvatarOfflineBundleBody avatarBody = null;
                        AvatarOfflineBundleBody miniAvatarBody = null;
                        AvatarOfflineBundleBody roomBody = null;
                        long avatarRepresentation = 0L;
                        long miniAvatarRepresentation = 0L;
                        long roomRepresentation = 0L;
                        List<AvatarOfflineBundleItem> dressed = new ArrayList<>();
                        List<AvatarOfflineBundleItem> purchased = new ArrayList<>();

                        // For each type, the last active body in the returned list is chosen. A
                        // type with no active body stays null.
                        List<AvatarOfflineBundleBody> avatarOfflineBundleBodies = avatarOfflineBundleBodyDao.fetchAllActive();

                        for (int i = 0, s = avatarOfflineBundleBodies.size(); i < s; i++) {
                            avatarOfflineBundleBody = avatarOfflineBundleBodies.get(i);
                            if (avatarOfflineBundleBody.type.equals("AVATAR")) {
                                avatarBody = avatarOfflineBundleBody;
                            } else if (avatarOfflineBundleBody.type.equals("MINI_AVATAR")) {
                                miniAvatarBody = avatarOfflineBundleBody;
                            } else if (avatarOfflineBundleBody.type.equals("ROOM")) {
                                roomBody = avatarOfflineBundleBody;
                            }
                        }

                        return new UserAvatar(
                                avatarBody,
                                miniAvatarBody,
                                roomBody,
                                avatarRepresentation,
                                miniAvatarRepresentation,
                                roomRepresentation,
                                dressed,
                                purchased
                        );
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same body selection as fetchDefault, but the caller's dressed and purchased lists are placed
     * into the result as given, without a catalogue check or filtering.
     */
    public Maybe<UserAvatar> mergeWithDefault(final List<AvatarOfflineBundleItem> dressed,
                                              final List<AvatarOfflineBundleItem> purchased) {
        return Maybe
                .fromCallable(new Callable<UserAvatar>() {
                    @Override
                    public UserAvatar call() {
                        AvatarOfflineBundleBody avatarOfflineBundleBody;
                        AvatarOfflineBundleBody avatarBody = null;
                        AvatarOfflineBundleBody miniAvatarBody = null;
                        AvatarOfflineBundleBody roomBody = null;
                        long avatarRepresentation = 0L;
                        long miniAvatarRepresentation = 0L;
                        long roomRepresentation = 0L;

                        List<AvatarOfflineBundleBody> avatarOfflineBundleBodies = avatarOfflineBundleBodyDao.fetchAllActive();

                        for (int i = 0, s = avatarOfflineBundleBodies.size(); i < s; i++) {
                            avatarOfflineBundleBody = avatarOfflineBundleBodies.get(i);
                            if (avatarOfflineBundleBody.type.equals("AVATAR")) {
                                avatarBody = avatarOfflineBundleBody;
                            } else if (avatarOfflineBundleBody.type.equals("MINI_AVATAR")) {
                                miniAvatarBody = avatarOfflineBundleBody;
                            } else if (avatarOfflineBundleBody.type.equals("ROOM")) {
                                roomBody = avatarOfflineBundleBody;
                            }
                        }

                        // Representations are always 0 here, whatever the caller's items are.
                        return new UserAvatar(
                                avatarBody,
                                miniAvatarBody,
                                roomBody,
                                avatarRepresentation,
                                miniAvatarRepresentation,
                                roomRepresentation,
                                dressed,
                                purchased
                        );
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the user's stored avatar with the given Raw and emits that same Raw, so it can be
     * chained after ApiObservable.fetchUserAvatar to save remote state locally.
     */
    public Maybe<UserAvatar.Raw> store(final UserAvatar.Raw userAvatarRaw,
                                       final User user) {
        return Maybe
                .fromCallable(new Callable<UserAvatar.Raw>() {
                    @Override
                    public UserAvatar.Raw call() {
                        // Each table is cleared for the user before its new rows are inserted, so
                        // the stored rows end up matching the Raw exactly instead of accumulating
                        // old entries.
                        userAvatarBodyDao.deleteByUserId(user.userId);
                        // A zero body id means no body of that type. For a Raw with avatarBody 12
                        // and roomBody 0, only one body row, for 12, is written.
                        if (userAvatarRaw.avatarBody != 0L) {
                            userAvatarBodyDao.store(new UserAvatarBody(
                                    user.userId,
                                    userAvatarRaw.avatarBody,
                                    userAvatarRaw.avatarRepresentation
                            ));
                        }
                        if (userAvatarRaw.miniAvatarBody != 0L) {
                            userAvatarBodyDao.store(new UserAvatarBody(
                                    user.userId,
                                    userAvatarRaw.miniAvatarBody,
                                    userAvatarRaw.miniAvatarRepresentation
                            ));
                        }
                        if (userAvatarRaw.roomBody != 0L) {
                            userAvatarBodyDao.store(new UserAvatarBody(
                                    user.userId,
                                    userAvatarRaw.roomBody,
                                    userAvatarRaw.roomRepresentation
                            ));
                        }

                        // Dressed rows are rewritten from the Raw's list. An empty list leaves the
                        // user wearing nothing.
                        userAvatarItemDressedDao.deleteByUserId(user.userId);
                        for (long itemId : userAvatarRaw.dressed) {
                            userAvatarItemDressedDao.store(new UserAvatarItemDressed(
                                    user.userId,
                                    itemId
                            ));
                        }

                        // Purchased rows are rewritten the same way, so ownership follows the Raw
                        // and not earlier local purchases.
                        userAvatarItemPurchasedDao.deleteByUserId(user.userId);
                        for (long itemId : userAvatarRaw.purchased) {
                            userAvatarItemPurchasedDao.store(new UserAvatarItemPurchased(
                                    user.userId,
                                    itemId
                            ));
                        }

                        // The input is emitted unchanged after every write has been made.
                        return userAvatarRaw;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Buys an item locally from the user's virtual money and emits true only if the purchase row
     * and the new balance were both written.
     */
    public Maybe<Boolean> purchase(final User user,
                                   final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        AvatarOfflineBundleItem avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(itemId);
                        UserAvatarItemPurchased userAvatarItemPurchased = userAvatarItemPurchasedDao.fetchByUserIdAndItemId(user.userId, itemId);
                        VirtualMoney virtualMoney = virtualMoneyDao.fetchByUserId(user.userId);

                        // A user without a money row cannot buy anything.
                        if (virtualMoney == null) {
                            return false;
                        }

                        // An item that is already owned is refused, so it is never charged twice.
                        if (userAvatarItemPurchased != null) {
                            return false;
                        }

                        // The purchase is refused only when the balance is below the price. An
                        // equal balance is accepted and leaves 0. The catalogue entry is read here
                        // without a null check, and any exception in the callable reaches
                        // subscribers as an error.
                        if (Double.compare(virtualMoney.value, avatarOfflineBundleItem.price) < 0) {
                            return false;
                        }

                        // The ownership row is written before the balance update.
                        userAvatarItemPurchasedDao.store(new UserAvatarItemPurchased(
                                user.userId,
                                itemId
                        ));
                        // The balance row is rewritten with the price subtracted; with a value of
                        // 100 and a price of 30, 70 is stored.
                        virtualMoneyDao.store(new VirtualMoney(
                                user.userId,
                                virtualMoney.value - avatarOfflineBundleItem.price
                        ));

                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Dresses the user in an item, first removing every dressed item that occupies the same slot,
     * so each slot holds at most the new item.
     */
    public Maybe<Boolean> wear(final User user,
                               final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        AvatarOfflineBundleItem avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(itemId);

                        List<UserAvatarItemDressed> userAvatarItemDresseds = userAvatarItemDressedDao.fetchAllByUserId(user.userId);

                        // With item 5 in slot 2 and item 7 in slot 3 dressed, wearing item 9 in
                        // slot 2 removes 5, keeps 7, and then stores 9. An item that is already
                        // worn matches its own slot, so it is deleted and stored again. If the new
                        // item is not in the catalogue, nothing is removed.
                        for (UserAvatarItemDressed userAvatarItemDressed : userAvatarItemDresseds) {
                            AvatarOfflineBundleItem toUndress = avatarOfflineBundleItemDao.fetchById(userAvatarItemDressed.itemId);
                            if (toUndress != null && avatarOfflineBundleItem != null
                                    && toUndress.slotId == avatarOfflineBundleItem.slotId) {
                                userAvatarItemDressedDao.deleteByUserIdAndItemId(
                                        user.userId,
                                        toUndress.id
                                );
                            }
                        }

                        // The new item is stored whether or not it was found in the catalogue and
                        // whether or not it is owned.
                        userAvatarItemDressedDao.store(new UserAvatarItemDressed(
                                user.userId,
                                itemId
                        ));

                        // Always true; none of the steps above can produce a false result.
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Removes one dressed item for the user and always emits true, even when no such row existed.
     */
    public Maybe<Boolean> undress(final User user,
                                  final long itemId) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        userAvatarItemDressedDao.deleteByUserIdAndItemId(
                                user.userId,
                                itemId
                        );

                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
