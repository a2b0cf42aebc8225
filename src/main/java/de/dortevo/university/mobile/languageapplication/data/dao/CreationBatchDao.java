/*
 * Room access to creation batches: counting, a replacing store, update and delete by entity, and
 * lookups by id, key and creator. The targeted column updates change the label, icon, color or
 * update stamp of one batch by id without loading it first.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;

import java.util.Date;
import java.util.List;

@Dao
public interface CreationBatchDao {

    @Query("" +
            "SELECT COUNT(id) " +
            "FROM creation_batches " +
            "")
    public int fetchCount();

    /**
     * Returns the row id of the inserted row. With REPLACE, a clash on a unique key first removes
     * the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long store(final CreationBatch creationBatch);

    @Update
    public void update(final CreationBatch creationBatch);

    @Delete
    public void delete(final CreationBatch creationBatch);

    @Query("" +
            "SELECT * " +
            "FROM creation_batches " +
            "WHERE id = :id " +
            "")
    public CreationBatch fetchById(final long id);

    @Query("" +
            "UPDATE creation_batches " +
            "SET label = :label " +
            "WHERE id = :creationBatchId " +
            "")
    public void updateLabel(final long creationBatchId, final String label);

    /**
     * key is quoted in backticks because KEY is an SQL keyword. LIMIT 1 picks one batch if several
     * share the key, and the result is null if none does.
     */
    @Query("" +
            "SELECT * " +
            "FROM creation_batches " +
            "WHERE `key` = :key " +
            "LIMIT 1 " +
            "")
    public CreationBatch fetchByKey(final String key);

    @Query("" +
            "UPDATE creation_batches " +
            "SET updated_at = :updatedAt " +
            "WHERE id = :creationBatchId " +
            "")
    public void updateUpdatedAt(final long creationBatchId, final Date updatedAt);

    /**
     * Unlike fetchByKey, a missing key cannot show up as null here, because the return type is a
     * primitive long.
     */
    @Query("" +
            "SELECT id " +
            "FROM creation_batches " +
            "WHERE `key` = :key " +
            "LIMIT 1 " +
            "")
    public long fetchIdByKey(final String key);

    /**
     * Returns every batch whose creator_id equals the user id, or an empty list if there are none.
     */
    @Query("" +
            "SELECT * " +
            "FROM creation_batches " +
            "WHERE creator_id = :userId " +
            "")
    public List<CreationBatch> fetchByCreatorId(final String userId);

    /**
     * Sets all three columns in one statement; when no batch has the id, nothing changes.
     */
    @Query("" +
            "UPDATE creation_batches " +
            "SET label = :label, color = :color, icon = :icon " +
            "WHERE id = :creationBatchId " +
            "")
    public void updateLabelIconColor(final long creationBatchId, final String label, final int color, final String icon);

}
