/*
 * Exposes local database reads and writes for creation batches, their member users, and per-user
 * data (virtual money, nicknames, avatars, offline authentication) as RxJava Maybe sources. Every
 * method wraps its DAO work in Maybe.fromCallable with subscribeOn(Schedulers.io()), so nothing
 * touches the database until subscription, and the work then runs off the subscribing thread. A
 * callable returning null completes its Maybe empty, and an exception becomes an error signal. The
 * DAOs are set once in the constructor and shared by all callables. No method calls another, so
 * callers chain them and choose their order, for example a compare call before the matching
 * import.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.batch;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.CreationBatchDao;
import de.dortevo.university.mobile.languageapplication.data.dao.CreationBatchUserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.NicknameDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineAuthenticationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAuthenticationDetails;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatchCrypto;
import de.dortevo.university.mobile.languageapplication.data.tools.UserCrypto;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final UserDao userDao;
    private final CreationBatchDao creationBatchDao;
    private final CreationBatchUserDao creationBatchUserDao;
    private final UserOfflineAuthenticationDao userOfflineAuthenticationDao;
    private final VirtualMoneyDao virtualMoneyDao;
    private final NicknameDao nicknameDao;
    private final UserAvatarBodyDao userAvatarBodyDao;
    private final UserAvatarItemDressedDao userAvatarItemDressedDao;
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;

    public DataObservable(
            final UserDao userDao,
            final CreationBatchDao creationBatchDao,
            final CreationBatchUserDao creationBatchUserDao,
            final UserOfflineAuthenticationDao userOfflineAuthenticationDao,
            final VirtualMoneyDao virtualMoneyDao,
            final NicknameDao nicknameDao,
            final UserAvatarBodyDao userAvatarBodyDao,
            final UserAvatarItemDressedDao userAvatarItemDressedDao,
            final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao
    ) {
        this.userDao = userDao;
        this.creationBatchDao = creationBatchDao;
        this.creationBatchUserDao = creationBatchUserDao;
        this.userOfflineAuthenticationDao = userOfflineAuthenticationDao;
        this.virtualMoneyDao = virtualMoneyDao;
        this.nicknameDao = nicknameDao;
        this.userAvatarBodyDao = userAvatarBodyDao;
        this.userAvatarItemDressedDao = userAvatarItemDressedDao;
        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once per DAO and passes each accessor's result to
     * the main constructor in parameter order.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).creationBatchDao(),
                Fi.get(ApplicationDatabase.class).creationBatchUserDao(),
                Fi.get(ApplicationDatabase.class).userOfflineAuthenticationDao(),
                Fi.get(ApplicationDatabase.class).virtualMoneyDao(),
                Fi.get(ApplicationDatabase.class).nicknameDao(),
                Fi.get(ApplicationDatabase.class).userAvatarBodyDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao()
        );
    }




    /**
     * If fetchById returns null for this id, the Maybe completes without emitting rather than
     * failing.
     */
    public Maybe<CreationBatch> fetchCreationBatch(final long creationBatchId) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                return creationBatchDao.fetchById(creationBatchId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same lookup by the batch key string; a null from the DAO again completes the Maybe empty.
     */
    public Maybe<CreationBatch> fetchCreationBatch(final String creationBatchKey) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                return creationBatchDao.fetchByKey(creationBatchKey);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * user.userId is read inside call(), so a null user surfaces as an error on subscription, not
     * when this method is called.
     */
    public Maybe<List<CreationBatch>> fetchCreationBatches(final User user) {
        return Maybe.fromCallable(new Callable<List<CreationBatch>>() {
            @Override
            public List<CreationBatch> call() {
                return creationBatchDao.fetchByCreatorId(user.userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Builds a map from batch id to member count with one count query per batch owned by the user.
     * For example, batches 4 and 7 with 3 and 5 members give {4=3, 7=5}. A user with no batches
     * gets an empty map, which is still emitted.
     */
    public Maybe<Map<Long, Integer>> fetchCreationBatchUsers(final User user) {
        return Maybe.fromCallable(new Callable<Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> call() {
                Map<Long, Integer> counts = new HashMap<>();
                List<CreationBatch> creationBatches = creationBatchDao.fetchByCreatorId(user.userId);
                for (CreationBatch creationBatch : creationBatches) {
                    counts.put(
                            creationBatch.id,
                            creationBatchUserDao.fetchCountByCreationBatchId(creationBatch.id)
                    );
                }
                return counts;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<CreationBatchUser>> fetchCreationBatchUsers(final long creationBatchId) {
        return Maybe.fromCallable(new Callable<List<CreationBatchUser>>() {
            @Override
            public List<CreationBatchUser> call() {
                return creationBatchUserDao.fetchByCreationBatchId(creationBatchId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true when at least one user id stored for the batch is missing from the incoming list.
     * Incoming ids that are not stored do not count. Stored [a, b, c] against incoming [a, c, d]
     * leaves [b], so the result is true.
     */
    public Maybe<Boolean> compareCreationBatchUsers(
            final String creationBatchKey,
            final List<CreationBatchUser> creationBatchUsers
    ) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long creationBatchId = creationBatchDao.fetchIdByKey(creationBatchKey);
                // Copies the DAO result into a new ArrayList so the removals below change only
                // this local list.
                List<String> existingUserIds = new ArrayList<>(creationBatchUserDao.fetchUserIdByCreationBatchId(creationBatchId));
                for (CreationBatchUser creationBatchUser : creationBatchUsers) {
                    // userId is a String, so this resolves to remove(Object) and drops only the
                    // first matching entry. An id stored twice needs two incoming entries to be
                    // cleared.
                    existingUserIds.remove(creationBatchUser.userId);
                }
                // True means the stored batch has members the incoming list lacks.
                return !existingUserIds.isEmpty();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns true at the first incoming entry whose user already has a stored value that differs.
     * Users with no stored row are skipped, and an empty list yields false.
     */
    public Maybe<Boolean> compareVirtualMoney(final List<VirtualMoney> virtualMoneyList) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (VirtualMoney virtualMoney : virtualMoneyList) {
                    VirtualMoney existingVirtualMoney = virtualMoneyDao.fetchByUserId(virtualMoney.userId);
                    if (existingVirtualMoney != null) {
                        // Double.compare is used instead of !=, so two NaN values count as equal,
                        // while 0.0 and -0.0 count as different. Stored 10.0 against incoming 12.5
                        // returns true.
                        if (Double.compare(virtualMoney.value, existingVirtualMoney.value) != 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern as compareVirtualMoney for nicknames: only users with a stored nickname are
     * checked, and the first mismatch returns true.
     */
    public Maybe<Boolean> compareNickname(final List<Nickname> nicknames) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Nickname nicknameModel : nicknames) {
                    Nickname existingNickname = nicknameDao.fetch(nicknameModel.userId);
                    if (existingNickname != null) {
                        // Objects.equals treats two null nicknames as equal and a null against a
                        // non-null value as different.
                        if (! Objects.equals(nicknameModel.nickname, existingNickname.nickname)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * True only when a batch with the same key is already stored and its label, icon or color
     * differs. A key that is not stored yields false. Other fields such as creatorId or the dates
     * are not compared.
     */
    public Maybe<Boolean> compareCreationBatch(final CreationBatch creationBatch) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CreationBatch existingCreationBatch = creationBatchDao.fetchByKey(creationBatch.key);
                if (existingCreationBatch != null) {
                    if (
                            ! Objects.equals(existingCreationBatch.label, creationBatch.label) ||
                            ! Objects.equals(existingCreationBatch.icon, creationBatch.icon) ||
                            ! Objects.equals(existingCreationBatch.color, creationBatch.color)
                    ) {
                        return true;
                    }
                }
                return false;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Merges a batch by key. When the key is already stored, the stored id is kept and every other
     * field comes from the incoming batch, with updatedAt set to now and the incoming createdAt
     * kept. Otherwise a new row is stored with id 0L.
     */
    public Maybe<CreationBatch> importCreationBatch(final CreationBatch creationBatch) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                CreationBatch existingCreationBatch = creationBatchDao.fetchByKey(creationBatch.key);
                if (existingCreationBatch != null) {
                    CreationBatch nextCreationBatch = new CreationBatch(
                            existingCreationBatch.id,
                            creationBatch.key,
                            creationBatch.label,
                            creationBatch.creatorId,
                            creationBatch.color,
                            creationBatch.icon,
                            creationBatch.createdAt,
                            new Date()
                    );
                    // The value returned by store is not used here, because the id is already
                    // known from the existing row.
                    creationBatchDao.store(nextCreationBatch);
                    return nextCreationBatch;
                } else {
                    // One Date instance serves both the stored row and the returned object, so
                    // their updatedAt values are identical.
                    Date updatedAt = new Date();
                    // The inner store call runs first, and its return value becomes the id of the
                    // returned batch. The stored row itself carries 0L.
                    CreationBatch nextCreationBatch = new CreationBatch(
                            creationBatchDao.store(new CreationBatch(
                                    0L,
                                    creationBatch.key,
                                    creationBatch.label,
                                    creationBatch.creatorId,
                                    creationBatch.color,
                                    creationBatch.icon,
                                    creationBatch.createdAt,
                                    updatedAt
                            )),
                            creationBatch.key,
                            creationBatch.label,
                            creationBatch.creatorId,
                            creationBatch.color,
                            creationBatch.icon,
                            creationBatch.createdAt,
                            updatedAt
                    );
                    return nextCreationBatch;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Inserts only (creationBatchId, userId) pairs that are not already stored, as fresh rows with
     * id 0L and the incoming qrCode. Existing rows are left untouched even if their qrCode
     * differs.
     */
    public Maybe<List<CreationBatchUser>> importCreationBatchUsers(final List<CreationBatchUser> creationBatchUsers) {
        return Maybe.fromCallable(new Callable<List<CreationBatchUser>>() {
            @Override
            public List<CreationBatchUser> call() {
                for (CreationBatchUser creationBatchUser : creationBatchUsers) {
                    CreationBatchUser existingCreationBatchUser = creationBatchUserDao.fetchByCreationBatchIdAndUserId(
                            creationBatchUser.creationBatchId,
                            creationBatchUser.userId
                    );
                    if (existingCreationBatchUser == null) {
                        creationBatchUserDao.store(new CreationBatchUser(
                                0L,
                                creationBatchUser.creationBatchId,
                                creationBatchUser.userId,
                                creationBatchUser.qrCode
                        ));
                    }
                }
                // Returns the incoming list as given, so its ids are not replaced by the ids of
                // newly stored rows.
                return creationBatchUsers;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Stores only users whose userId is not yet present. Existing users are never overwritten by
     * incoming data, and the input list is emitted as given.
     */
    public Maybe<List<User>> importUsers(final List<User> users) {
        return Maybe.fromCallable(new Callable<List<User>>() {
            @Override
            public List<User> call() {
                for (User user : users) {
                    User existingUser = userDao.fetchByUserId(user.userId);
                    if (existingUser == null) {
                        userDao.store(user);
                    }
                }
                return users;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Keeps the higher of the stored and incoming values: a row is written only when none exists
     * or the stored value is smaller. With 50 stored, an incoming 30 is ignored and an incoming 80
     * is stored. An equal value is also ignored.
     */
    public Maybe<List<VirtualMoney>> importVirtualMoney(final List<VirtualMoney> virtualMoneyList) {
        return Maybe.fromCallable(new Callable<List<VirtualMoney>>() {
            @Override
            public List<VirtualMoney> call() {
                for (VirtualMoney virtualMoneyModel : virtualMoneyList) {
                    VirtualMoney virtualMoney = virtualMoneyDao.fetchByUserId(virtualMoneyModel.userId);
                    if (virtualMoney == null || virtualMoney.value < virtualMoneyModel.value) {
                        virtualMoneyDao.store(virtualMoneyModel);
                    }
                }
                return virtualMoneyList;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Calls store when the user has no nickname yet or the incoming one differs under
     * Objects.equals. Equal nicknames cause no write.
     */
    public Maybe<List<Nickname>> importNicknames(final List<Nickname> nicknames) {
        return Maybe.fromCallable(new Callable<List<Nickname>>() {
            @Override
            public List<Nickname> call() {
                for (Nickname nicknameModel : nicknames) {
                    Nickname nickname = nicknameDao.fetch(nicknameModel.userId);
                    if (nickname == null || ! Objects.equals(nickname.nickname, nicknameModel.nickname)) {
                        nicknameDao.store(nicknameModel);
                    }
                }
                return nicknames;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Merges avatar data per user in three separate steps: body rows, dressed items and purchased
     * items. The steps use different rules, described below.
     */
    public Maybe<List<UserAvatar.Plain>> importUserAvatars(final List<UserAvatar.Plain> userAvatars) {
        return Maybe.fromCallable(new Callable<List<UserAvatar.Plain>>() {
            @Override
            public List<UserAvatar.Plain> call() {
                for (UserAvatar.Plain plain : userAvatars) {
                    // Only the number of existing body rows matters here; their contents are not
                    // inspected.
                    long avatarBodies = userAvatarBodyDao.fetchAllByUserId(plain.userId).size();
                    // The three bodies (avatar, mini avatar, room) are added only when the user
                    // has no body rows at all. A user with even one existing body row gets none of
                    // the three.
                    if (avatarBodies == 0) {
                        userAvatarBodyDao.store(new UserAvatarBody(
                                plain.userId,
                                plain.avatarBody,
                                plain.avatarRepresentation
                        ));
                        userAvatarBodyDao.store(new UserAvatarBody(
                                plain.userId,
                                plain.miniAvatarBody,
                                plain.miniAvatarRepresentation
                        ));
                        userAvatarBodyDao.store(new UserAvatarBody(
                                plain.userId,
                                plain.roomBody,
                                plain.roomRepresentation
                        ));
                    }

                    // Dressed items are replaced rather than merged. All stored rows for the user
                    // are deleted, then the incoming list is written. An empty incoming list
                    // therefore leaves the user with nothing dressed.
                    userAvatarItemDressedDao.deleteByUserId(plain.userId);
                    for (long dressed : plain.dressed) {
                        userAvatarItemDressedDao.store(new UserAvatarItemDressed(
                                plain.userId,
                                dressed
                        ));
                    }

                    // Purchased items are only ever added, for item ids not yet stored. Items
                    // missing from the incoming list stay purchased.
                    for (long purchased : plain.purchased) {
                        UserAvatarItemPurchased userAvatarItemPurchased = userAvatarItemPurchasedDao.fetchByUserIdAndItemId(
                                plain.userId,
                                purchased
                        );
                        if (userAvatarItemPurchased == null) {
                            userAvatarItemPurchasedDao.store(new UserAvatarItemPurchased(
                                    plain.userId,
                                    purchased
                            ));
                        }
                    }
                }

                return userAvatars;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Writes each user row followed by one offline authentication row per user, without checking
     * for existing rows. The raw authenticationKey is never passed to the DAO; only its hash and
     * the secret code encrypted with it are stored. The second constructor argument is null.
     */
    public Maybe<List<UserBatch>> storeUserBatchList(final List<UserBatch> userBatches) {
        return Maybe.fromCallable(new Callable<List<UserBatch>>() {
            @Override
            public List<UserBatch> call() {
                for (UserBatch userBatch : userBatches) {
                    userDao.store(userBatch.user);
                    userOfflineAuthenticationDao.store(new UserOfflineAuthentication(
                            userBatch.user.userId,
                            null,
                            UserCrypto.hashAuthenticationKey(userBatch.authenticationKey),
                            UserCrypto.encryptSecretCode(userBatch.user, userBatch.authenticationKey)
                    ));
                }
                return userBatches;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Creates a new batch and its member rows. One createdAt value is used as creation time, as
     * update time, and as input to the key hash together with the requestor. The batch is stored
     * before any member, because each member row needs the id that store returns.
     */
    public Maybe<CreationBatch> storeCreationBatch(
            final User requestor,
            final List<UserAuthenticationDetails> users,
            final String label,
            final Integer color,
            final String icon
    ) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                Date createdAt = new Date();
                String key = CreationBatchCrypto.hashKey(requestor, createdAt);
                CreationBatch creationBatch = new CreationBatch(
                        creationBatchDao.store(new CreationBatch(0L, key, label, requestor.userId, color, icon, createdAt, createdAt)),
                        key,
                        label,
                        requestor.userId,
                        color,
                        icon,
                        createdAt,
                        createdAt
                );
                for (UserAuthenticationDetails user : users) {
                    // The fourth argument, which importCreationBatchUsers fills from qrCode, is
                    // set here to the user's authenticationKey.
                    creationBatchUserDao.store(new CreationBatchUser(
                            0L,
                            creationBatch.id,
                            user.userId,
                            user.authenticationKey
                    ));
                }
                return creationBatch;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Always emits true once updateLabel returns, regardless of whether any row matched the id.
     * Only an exception from the DAO produces an error instead.
     */
    public Maybe<Boolean> updateCreationBatchLabel(final long creationBatchId, final String label) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                creationBatchDao.updateLabel(creationBatchId, label);
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same contract as updateCreationBatchLabel. Note that the DAO is called with color before
     * icon, unlike this method's parameter order.
     */
    public Maybe<Boolean> updateCreationBatchLabelIconColor(
            final long creationBatchId,
            final String label,
            final int color,
            final String icon
    ) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                creationBatchDao.updateLabelIconColor(creationBatchId, label, color, icon);
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Touches updatedAt first, then adds members that are not yet linked, each with their
     * authenticationKey in the fourth field. Existing members are not changed.
     */
    public Maybe<CreationBatch> updateCreationBatch(final Long creationBatchId, final List<UserBatch> userBatches) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                creationBatchDao.updateUpdatedAt(creationBatchId, new Date());
                for (UserBatch userBatch : userBatches) {
                    CreationBatchUser creationBatchUser = creationBatchUserDao.fetchByCreationBatchIdAndUserId(creationBatchId, userBatch.user.userId);
                    if (creationBatchUser == null) {
                        creationBatchUserDao.store(new CreationBatchUser(
                                0L,
                                creationBatchId,
                                userBatch.user.userId,
                                userBatch.authenticationKey
                        ));
                    }
                }
                // Re-reads the batch so the emitted object carries the new updatedAt. If no row
                // has this id and the DAO returns null, the Maybe completes empty.
                return creationBatchDao.fetchById(creationBatchId);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same object that was passed in once the delete call returns.
     */
    public Maybe<CreationBatch> deleteCreationBatch(final CreationBatch creationBatch) {
        return Maybe.fromCallable(new Callable<CreationBatch>() {
            @Override
            public CreationBatch call() {
                creationBatchDao.delete(creationBatch);
                return creationBatch;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true after delete returns, with no indication of whether a row was actually removed.
     */
    public Maybe<Boolean> deleteCreationBatchUser(final CreationBatchUser creationBatchUser) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                creationBatchUserDao.delete(creationBatchUser);
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Resolves the user's batch id through the membership table, then loads that batch. If
     * fetchById returns null, -1 is emitted instead of a color.
     */
    public Maybe<Integer> fetchCreationBatchColorByUserId(final String userId) {
        return Maybe.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                long creationBatchId = creationBatchUserDao.fetchCreationBatchIdByUserId(userId);
                CreationBatch creationBatch = creationBatchDao.fetchById(creationBatchId);
                if (creationBatch != null) {
                    return creationBatch.color;
                }
                return -1;
            }
        }).subscribeOn(Schedulers.io());
    }

}
