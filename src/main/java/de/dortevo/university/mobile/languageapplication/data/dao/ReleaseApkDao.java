package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk;

public interface ReleaseApkDao {

    /**
     * Takes an operation string and returns a single release APK entity.
     */
    public ReleaseApk fetch(final String operation);

    public void deleteAll();

    public void store(final ReleaseApk releaseApk);

}
