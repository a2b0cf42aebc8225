package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;

import java.util.List;

public interface AvatarOfflineBundleSlotDao {

    public void store(final AvatarOfflineBundleSlot slot);

    public List<AvatarOfflineBundleSlot> fetchAll();

    /**
     * Slots can be read all together, per body id, or one by one through fetchById.
     */
    public List<AvatarOfflineBundleSlot> fetchAllByBodyId(final long bodyId);

    public AvatarOfflineBundleSlot fetchById(final long id);

    public void deleteAll();

}
