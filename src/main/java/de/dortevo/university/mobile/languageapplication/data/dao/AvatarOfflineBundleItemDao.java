package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;

import java.util.List;

public interface AvatarOfflineBundleItemDao {

    public void store(final AvatarOfflineBundleItem avatarOfflineBundleItem);

    /**
     * Items are grouped under a body id; fetchById looks up one item by its own id.
     */
    public List<AvatarOfflineBundleItem> fetchAllByBodyId(final long bodyId);

    public List<AvatarOfflineBundleItem> fetchAll();

    public AvatarOfflineBundleItem fetchById(final long id);

    public void deleteAll();

}
