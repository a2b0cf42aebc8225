package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

/**
 * Access to the stored API endpoints; fetch takes no key and returns a single entity.
 */
public interface ApiEndpointsDao {

    public ApiEndpoints fetch();

    public void store(final ApiEndpoints apiEndpoints);

    public void resetUpdatedAt();

}
