package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;

import java.util.List;

public interface AvatarOfflineBundleBodyItemDao {

    public void store(final AvatarOfflineBundleBodyItem avatarOfflineBundleBodyItem);

    public List<AvatarOfflineBundleBodyItem> fetchAllByBodyId(final long bodyId);

    /**
     * Looks up one item by the body id and the item id together; both keys are needed.
     */
    public AvatarOfflineBundleBodyItem fetchByBodyIdAndItemId(final long bodyId, final long id);

    public void deleteAll();

}
