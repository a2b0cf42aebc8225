/*
 * Applies a list of UserAvatarExchange records to the local avatar tables one user at a time,
 * keeping whichever side changed last. For each record, merge compares the local
 * USER_AVATAR_CHANGE log time with the record's latestUpdate. Only a strictly newer record
 * replaces that log entry and then writes its body slots and item lists. Body slots are replaced
 * row by row, while the dressed and purchased lists each replace all of the user's existing rows
 * of that kind when they are non-empty. Every delete and add is passed to the inherited log with
 * its action name, and the constructor's DiffLog is handed to Importable.
 */
package de.dortevo.university.mobile.languageapplication.exchange.useravatarexchange;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserLogDao;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserAvatarExchangeImporter extends Importable<UserAvatarExchange> {

    private final UserLogDao userLogDao;
    private final UserAvatarBodyDao userAvatarBodyDao;
    private final UserAvatarItemDressedDao userAvatarItemDressedDao;
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;

    /**
     * This is the only constructor that calls super; the other three all end here, passing either
     * their own DiffLog or a new one.
     */
    public UserAvatarExchangeImporter(final UserLogDao userLogDao, final UserAvatarBodyDao userAvatarBodyDao, final UserAvatarItemDressedDao userAvatarItemDressedDao, final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao, final DiffLog diffLog) {
        super(diffLog);
        this.userLogDao = userLogDao;
        this.userAvatarBodyDao = userAvatarBodyDao;
        this.userAvatarItemDressedDao = userAvatarItemDressedDao;
        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
    }

    /**
     * Uses a new DiffLog when the caller supplies none.
     */
    public UserAvatarExchangeImporter(final UserLogDao userLogDao, final UserAvatarBodyDao userAvatarBodyDao, final UserAvatarItemDressedDao userAvatarItemDressedDao, final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao) {
        this(userLogDao, userAvatarBodyDao, userAvatarItemDressedDao, userAvatarItemPurchasedDao, new DiffLog());
    }

    /**
     * Reads the four DAOs from ApplicationDatabase while keeping the caller's DiffLog.
     */
    public UserAvatarExchangeImporter(final DiffLog diffLog) {
        this(Fi.get(ApplicationDatabase.class).userLogDao(), Fi.get(ApplicationDatabase.class).userAvatarBodyDao(), Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(), Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao(), diffLog);
    }

    public UserAvatarExchangeImporter() {
        this(Fi.get(ApplicationDatabase.class).userLogDao(), Fi.get(ApplicationDatabase.class).userAvatarBodyDao(), Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(), Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao());
    }

    /**
     * Processes records in list order and returns true on every path shown. A record that loses
     * the time comparison is skipped without touching any table, and an empty list changes
     * nothing.
     */
    @Override
    protected boolean merge(final List<UserAvatarExchange> data) throws ImportFailedException {
        for (UserAvatarExchange userAvatarExchange: data) {
            // proceed stays true when the user has no local log entry at all, so a user seen for
            // the first time is always imported.
            boolean proceed = true;

            UserLog existing = userLogDao.fetchOnlyByUserAndEvent(userAvatarExchange.userId, "USER_AVATAR_CHANGE");
            if (existing != null) {
                // Only a strictly older local time loses. For example, local at 10:00 and incoming
                // at 10:05 gives a negative result and the import goes ahead, while equal times or
                // a newer local entry keep the local data.
                if (Dates.compare(existing.updatedAt, userAvatarExchange.latestUpdate) < 0) {
                    // The old log row is removed before the new one is stored, so this path leaves
                    // a single USER_AVATAR_CHANGE row for the user.
                    userLogDao.deleteByUserIdAndEvent(userAvatarExchange.userId, "USER_AVATAR_CHANGE");
                    log("delete", existing);
                } else {
                    proceed = false;
                }
            }

            if (proceed) {
                // Stamps the new log entry with the incoming latestUpdate and the source
                // "offline". A later merge of the same record then finds equal times and skips it.
                UserLog userLog = new UserLog(0, userAvatarExchange.userId, "USER_AVATAR_CHANGE", "offline", userAvatarExchange.latestUpdate);
                userLogDao.store(userLog);
                log("add", userLog);

                // A slot is written only when both body and representation are non-zero, matching
                // the 0 the exporter uses for an empty slot; a half-filled slot is ignored.
                if (userAvatarExchange.avatarBody != 0 && userAvatarExchange.avatarRepresentation != 0) {
                    // Any existing row for the same user and body is deleted first, so the stored
                    // row carries the incoming representation.
                    UserAvatarBody existingUserAvatarBody = userAvatarBodyDao.fetchByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.avatarBody);
                    if (existingUserAvatarBody != null) {
                        userAvatarBodyDao.deleteByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.avatarBody);
                        log("delete", existingUserAvatarBody);
                    }

                    UserAvatarBody userAvatarBody = new UserAvatarBody(userAvatarExchange.userId, userAvatarExchange.avatarBody, userAvatarExchange.avatarRepresentation);
                    userAvatarBodyDao.store(userAvatarBody);
                    log("add", userAvatarBody);
                }

                // Same replace step as the avatar slot, keyed by the mini-avatar body id.
                if (userAvatarExchange.miniAvatarBody != 0 && userAvatarExchange.miniAvatarRepresentation != 0) {
                    UserAvatarBody existingUserAvatarBody = userAvatarBodyDao.fetchByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.miniAvatarBody);
                    if (existingUserAvatarBody != null) {
                        userAvatarBodyDao.deleteByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.miniAvatarBody);
                        log("delete", existingUserAvatarBody);
                    }

                    UserAvatarBody userAvatarBody = new UserAvatarBody(userAvatarExchange.userId, userAvatarExchange.miniAvatarBody, userAvatarExchange.miniAvatarRepresentation);
                    userAvatarBodyDao.store(userAvatarBody);
                    log("add", userAvatarBody);
                }

                // Same replace step again, keyed by the room body id.
                if (userAvatarExchange.roomBody != 0 && userAvatarExchange.roomRepresentation != 0) {
                    UserAvatarBody existingUserAvatarBody = userAvatarBodyDao.fetchByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.roomBody);
                    if (existingUserAvatarBody != null) {
                        userAvatarBodyDao.deleteByUserIdAndBodyId(userAvatarExchange.userId, userAvatarExchange.roomBody);
                        log("delete", existingUserAvatarBody);
                    }

                    UserAvatarBody userAvatarBody = new UserAvatarBody(userAvatarExchange.userId, userAvatarExchange.roomBody, userAvatarExchange.roomRepresentation);
                    userAvatarBodyDao.store(userAvatarBody);
                    log("add", userAvatarBody);
                }

                // An empty incoming list leaves the existing dressed items in place. A non-empty
                // one first clears all of them, so the result equals the incoming list; for
                // example, local {3, 7} with incoming {7, 9} ends as {7, 9}.
                if (userAvatarExchange.dressed.size() > 0) {
                    List<UserAvatarItemDressed> existingDressedItems = userAvatarItemDressedDao.fetchAllByUserId(userAvatarExchange.userId);
                    for (UserAvatarItemDressed existingDressedItem: existingDressedItems) {
                        userAvatarItemDressedDao.deleteByUserIdAndItemId(userAvatarExchange.userId, existingDressedItem.itemId);
                        log("delete", existingDressedItem);
                    }
                }

                // With an empty list this loop adds nothing, so the existing rows survive
                // unchanged.
                for (long itemId: userAvatarExchange.dressed) {
                    UserAvatarItemDressed userAvatarItemDressed = new UserAvatarItemDressed(userAvatarExchange.userId, itemId);
                    userAvatarItemDressedDao.store(userAvatarItemDressed);
                    log("add", userAvatarItemDressed);
                }

                // Purchased items follow the same rule: they are cleared only when the incoming
                // list has entries.
                if (userAvatarExchange.purchased.size() > 0) {
                    List<UserAvatarItemPurchased> existingPurchasedItems = userAvatarItemPurchasedDao.fetchAllByUserId(userAvatarExchange.userId);
                    for (UserAvatarItemPurchased existingPurchasedItem: existingPurchasedItems) {
                        userAvatarItemPurchasedDao.deleteByUserIdAndItemId(userAvatarExchange.userId, existingPurchasedItem.itemId);
                        log("delete", existingPurchasedItem);
                    }
                }

                for (long itemId: userAvatarExchange.purchased) {
                    UserAvatarItemPurchased userAvatarItemPurchased = new UserAvatarItemPurchased(userAvatarExchange.userId, itemId);
                    userAvatarItemPurchasedDao.store(userAvatarItemPurchased);
                    log("add", userAvatarItemPurchased);
                }
            }
        }

        return true;
    }

}
