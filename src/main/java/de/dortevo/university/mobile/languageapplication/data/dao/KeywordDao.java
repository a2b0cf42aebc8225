package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;

import java.util.List;

/**
 * Keywords are read per content unit, and deleteByContentUnitId removes them as a group.
 */
@Dao
public abstract class KeywordDao {

    /**
     * Returns total count of keyword entries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM keywords " +
            "")
    public abstract int fetchCount();

    /**
     * Get a Keyword entry by its primary key.
     *
     * @param id long (main id)
     * @return Keyword
     */
    @Query("" +
            "SELECT * " +
            "FROM keywords " +
            "WHERE id = :id " +
            "")
    public abstract Keyword fetchById(final long id);

    /**
     * Returns List&lt;Keyword&gt; of a content unit.
     *
     * @param contentUnitId long (main id)
     * @return List&lt;Keyword&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM keywords " +
            "WHERE content_unit_id = :contentUnitId " +
            "ORDER BY `index` ASC " +
            "")
    public abstract List<Keyword> fetchByContentUnitId(final long contentUnitId);

    /**
     * Stores a Keyword entry.
     *
     * @param keyword Keyword entity to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final Keyword keyword);

    /**
     * Updates a Keyword entry.
     *
     * @param keyword Keyword entity with editable fields
     */
    @Update
    public abstract void update(final Keyword keyword);

    /**
     * Deletes a Keyword entry.
     *
     * @param keyword Keyword entity to delete
     */
    @Delete
    public abstract void delete(final Keyword keyword);

    /**
     * Deletes all keywords in a content unit.
     *
     * @param contentUnitId long (main id)
     */
    @Query("" +
            "DELETE FROM keywords " +
            "WHERE content_unit_id = :contentUnitId " +
            "")
    public abstract void deleteByContentUnitId(final long contentUnitId);

    /**
     * Stores the entity or updates if id already exists.
     *
     * @param keywordInput The entity to be stored.
     */
    public void keep(final Keyword keywordInput) {

        // The input's id is read first, so a null input throws here before any write.
        final Keyword keyword = fetchById(keywordInput.id);

        // No existing row: insert. Existing row: overwrite it with the input's fields.
        if (keyword == null) {
            store(keywordInput);
        } else {
            update(keywordInput);
        }
    }

}
