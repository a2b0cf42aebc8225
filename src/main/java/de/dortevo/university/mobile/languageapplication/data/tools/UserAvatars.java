/*
 * Checks avatar data for gaps. An avatar is incomplete when any of its three bodies is missing,
 * and a synchronization has work left when any of its three lists is non-empty.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarSynchronization;

/** @noinspection unused*/
public class UserAvatars {
    public static final String LOG_ONLINE = "online";
    public static final String LOG_OFFLINE = "offline";

    private UserAvatars() {
    }

    public static boolean isIncomplete(final UserAvatar avatar) {
        return avatar.avatarBody == null || avatar.miniAvatarBody == null || avatar.roomBody == null;
    }

    public static boolean isIncomplete(final UserAvatar.Raw avatar) {
        // In the raw form, 0 marks a missing body, as null does in the full form.
        return avatar.avatarBody == 0 || avatar.miniAvatarBody == 0 || avatar.roomBody == 0;
    }

    /**
     * The synchronization and all three of its lists must be non-null.
     */
    public static boolean hasMissing(final UserAvatarSynchronization sync) {
        return sync.missedToWear.size() != 0 || sync.missedToUndress.size() != 0 || sync.missedToPurchase.size() != 0;
    }
}
