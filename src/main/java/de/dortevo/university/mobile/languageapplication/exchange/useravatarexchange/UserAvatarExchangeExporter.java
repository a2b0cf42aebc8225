/*
 * Builds one UserAvatarExchange record for each user who has any avatar data, reading from six
 * DAOs. generate walks every user and maps each stored body onto an avatar, mini-avatar or room
 * slot by the type of its offline bundle body. It then gathers the user's dressed and purchased
 * item ids and attaches the time of the user's USER_AVATAR_CHANGE log entry.
 * UserAvatarExchangeImporter takes records of this same type, treats 0 in a slot as nothing set,
 * and uses that timestamp to decide which side is newer.
 */
package de.dortevo.university.mobile.languageapplication.exchange.useravatarexchange;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserLogDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserAvatarExchangeExporter extends Exportable<UserAvatarExchange> {

    private final UserDao userDao;
    private final UserLogDao userLogDao;
    private final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao;
    private final UserAvatarBodyDao userAvatarBodyDao;
    private final UserAvatarItemDressedDao userAvatarItemDressedDao;
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;

    /**
     * Keeps each DAO in a final field and stores nothing else, so generate carries no state
     * between calls beyond what the DAOs return.
     */
    public UserAvatarExchangeExporter(final UserDao userDao, final UserLogDao userLogDao, final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao, final UserAvatarBodyDao userAvatarBodyDao, final UserAvatarItemDressedDao userAvatarItemDressedDao, final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao) {
        super();
        this.userDao = userDao;
        this.userLogDao = userLogDao;
        this.avatarOfflineBundleBodyDao = avatarOfflineBundleBodyDao;
        this.userAvatarBodyDao = userAvatarBodyDao;
        this.userAvatarItemDressedDao = userAvatarItemDressedDao;
        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
    }

    /**
     * Fills all six DAOs from ApplicationDatabase and delegates to the explicit constructor.
     */
    public UserAvatarExchangeExporter() {
        this(Fi.get(ApplicationDatabase.class).userDao(), Fi.get(ApplicationDatabase.class).userLogDao(), Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodyDao(), Fi.get(ApplicationDatabase.class).userAvatarBodyDao(), Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(), Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao());
    }

    /**
     * Returns a new list on each call. Users with no bodies of a known type and no items are left
     * out, so the list can be shorter than the user table, or empty.
     */
    @Override
    protected List<UserAvatarExchange> generate() throws ExportFailedException {
        List<UserAvatarExchange> result = new ArrayList<>();

        List<User> users = userDao.fetchAll();
        for (User user: users) {
            // Zero marks a slot with no body found, and these defaults reach the record when the
            // user has no matching body of that type.
            long avatarBody = 0;
            long miniAvatarBody = 0;
            long roomBody = 0;
            long avatarRepresentation = 0;
            long miniAvatarRepresentation = 0;
            long roomRepresentation = 0;

            List<UserAvatarBody> userAvatarBodies = userAvatarBodyDao.fetchAllByUserId(user.userId);
            // If a user holds several bodies of the same type, the last one returned overwrites
            // the earlier ones. Body and representation are always set as a pair, so both come
            // from the same row.
            for (UserAvatarBody userAvatarBody: userAvatarBodies) {
                AvatarOfflineBundleBody avatarOfflineBundleBody = avatarOfflineBundleBodyDao.fetchById(userAvatarBody.bodyId);
                // A body whose id has no offline bundle entry, or whose type is none of the three
                // strings, is skipped and leaves its slot at 0.
                if (avatarOfflineBundleBody != null) {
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
            }

            // Fresh lists for each user are handed to the record as they are; an empty list means
            // the user has no rows of that kind.
            List<Long> dressed = new ArrayList<>();
            List<Long> purchased = new ArrayList<>();

            List<UserAvatarItemDressed> userAvatarItemsDressed = userAvatarItemDressedDao.fetchAllByUserId(user.userId);
            List<UserAvatarItemPurchased> userAvatarItemsPurchased = userAvatarItemPurchasedDao.fetchAllByUserId(user.userId);
            for (UserAvatarItemDressed userAvatarItemDressed: userAvatarItemsDressed) {
                dressed.add(userAvatarItemDressed.itemId);
            }
            for (UserAvatarItemPurchased userAvatarItemPurchased: userAvatarItemsPurchased) {
                purchased.add(userAvatarItemPurchased.itemId);
            }

            // Skips users with nothing to export. For example, all six slots at 0 with both lists
            // empty gives 0 and no record, while one purchased item alone gives 1 and a record
            // whose slots are all 0.
            if (avatarBody + miniAvatarBody + roomBody + avatarRepresentation + miniAvatarRepresentation + roomRepresentation + dressed.size() + purchased.size() != 0) {
                // latestUpdate is the updatedAt of the user's USER_AVATAR_CHANGE log, or null when
                // there is none. The importer compares this value with its own log entry to pick
                // the newer side.
                UserLog userLog = userLogDao.fetchOnlyByUserAndEvent(user.userId, "USER_AVATAR_CHANGE");
                result.add(
                        new UserAvatarExchange(
                                user.userId,
                                normalizeId(avatarBody),
                                normalizeId(miniAvatarBody),
                                normalizeId(roomBody),
                                normalizeId(avatarRepresentation),
                                normalizeId(miniAvatarRepresentation),
                                normalizeId(roomRepresentation),
                                dressed,
                                purchased,
                                userLog != null ? userLog.updatedAt: null
                        )
                );
            }
        }

        return result;
    }

    private long normalizeId(final long id) {
        if (id == 0) {
            return 0;
        } else {
            return id;
        }
    }

}
