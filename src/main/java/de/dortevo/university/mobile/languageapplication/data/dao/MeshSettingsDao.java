package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;

public interface MeshSettingsDao {

    /**
     * Takes no key and returns a single settings entity.
     */
    public MeshSettings fetch();

    public void store(final MeshSettings meshSettings);

}
