package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;

import java.util.List;

public interface CreationBatchUserDao {

    public int fetchCount();

    public long store(final CreationBatchUser creationBatchUser);

    public void update(final CreationBatchUser creationBatchUser);

    public void delete(final CreationBatchUser creationBatchUser);

    public int fetchCountByCreationBatchId(final long creationBatchId);

    /**
     * Finds the single entry that matches both the batch id and the user id.
     */
    public CreationBatchUser fetchByCreationBatchIdAndUserId(final long creationBatchId, final String userId);

    public List<CreationBatchUser> fetchByCreationBatchId(final long creationBatchId);

    public List<String> fetchUserIdByCreationBatchId(final long creationBatchId);

    /**
     * Goes the other way: from a user id to the batch id it is stored under, as a long.
     */
    public long fetchCreationBatchIdByUserId(final String userId);

}
