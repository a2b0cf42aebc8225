package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;

import java.util.List;

/**
 * Profiles are looked up by an operation string rather than by id.
 */
public interface ApplicationProfileDao {

    public long store(final ApplicationProfile profile);

    public void delete(final ApplicationProfile profile);

    public void update(final ApplicationProfile profile);

    public List<ApplicationProfile> fetchByOperation(final String operation);

    /**
     * Returns one profile for the operation, whereas fetchByOperation returns every match as a
     * list.
     */
    public ApplicationProfile fetchOnlyByOperation(final String operation);

    public List<ApplicationProfile> fetchAll();

    public void deleteByOperation(final String operation);

}
