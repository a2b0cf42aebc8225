package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;

public interface AvatarOfflineBundleDao {

    public void store(final AvatarOfflineBundle avatarOfflineBundle);

    /**
     * Takes no key and returns a single bundle.
     */
    public AvatarOfflineBundle fetch();

    public void deleteAll();

}
