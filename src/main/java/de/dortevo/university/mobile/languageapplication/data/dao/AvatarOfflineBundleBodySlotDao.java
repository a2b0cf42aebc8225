package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot;

import java.util.List;

public interface AvatarOfflineBundleBodySlotDao {

    public void store(final AvatarOfflineBundleBodySlot avatarOfflineBundleBodySlot);

    /**
     * Slots are read only per body id; there is no lookup for a single slot.
     */
    public List<AvatarOfflineBundleBodySlot> fetchAllByBodyId(final long bodyId);

    public void deleteAll();

}
