package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;

import java.util.Date;
import java.util.List;

public interface CreationBatchDao {

    public int fetchCount();

    public long store(final CreationBatch creationBatch);

    public void update(final CreationBatch creationBatch);

    public void delete(final CreationBatch creationBatch);

    public CreationBatch fetchById(final long id);

    /**
     * These update helpers take a batch id plus new values rather than a whole entity.
     */
    public void updateLabel(final long creationBatchId, final String label);

    public CreationBatch fetchByKey(final String key);

    public void updateUpdatedAt(final long creationBatchId, final Date updatedAt);

    /**
     * Returns only the id for a key, where fetchByKey returns the full batch.
     */
    public long fetchIdByKey(final String key);

    public List<CreationBatch> fetchByCreatorId(final String userId);

    public void updateLabelIconColor(final long creationBatchId, final String creatorId, final int userCount, final String label);

}
