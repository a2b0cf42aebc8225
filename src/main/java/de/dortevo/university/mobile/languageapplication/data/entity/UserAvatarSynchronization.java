/*
 * Plain holder of three lists of avatar items, one for each pending action; it has no logic and
 * keeps the lists it is given without copying them.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

/**
 * The avatar items that still have to be worn, taken off or purchased online.
 */
public class UserAvatarSynchronization implements DataEntity {
    /**
     * Nothing here rejects a null list, so a reader cannot assume any of the three is non-null.
     */
    public final List<AvatarOfflineBundleItem> missedToWear;
    public final List<AvatarOfflineBundleItem> missedToUndress;
    public final List<AvatarOfflineBundleItem> missedToPurchase;

    public UserAvatarSynchronization(final List<AvatarOfflineBundleItem> missedToWear,
                                     final List<AvatarOfflineBundleItem> missedToUndress,
                                     final List<AvatarOfflineBundleItem> missedToPurchase) {
        this.missedToWear = missedToWear;
        this.missedToUndress = missedToUndress;
        this.missedToPurchase = missedToPurchase;
    }
}
