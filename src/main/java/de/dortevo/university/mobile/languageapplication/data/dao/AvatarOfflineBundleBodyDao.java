package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;

import java.util.List;

/**
 * Bodies can be fetched all at once, only the active ones, or one by long id.
 */
public interface AvatarOfflineBundleBodyDao {

    public void store(final AvatarOfflineBundleBody avatarOfflineBundleBody);

    public List<AvatarOfflineBundleBody> fetchAll();

    public List<AvatarOfflineBundleBody> fetchAllActive();

    public AvatarOfflineBundleBody fetchById(final long id);

    public void deleteAll();

}
