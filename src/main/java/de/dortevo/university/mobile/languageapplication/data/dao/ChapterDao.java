package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import java.util.List;

/**
 * Methods to get, keep, store, update, and delete chapters
 */

@Dao
public abstract class ChapterDao {

    /**
     * Returns total count of chapter entries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM chapters " +
            "")
    public abstract int fetchCount();

    /**
     * Get all Chapter entries.
     *
     * @return List&lt;Chapter&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM chapters " +
            "")
    public abstract List<Chapter> fetchAll();

    /**
     * Get a Chapter entry by its primary key.
     *
     * @param id long (main id)
     * @return Chapter
     */
    @Query("" +
            "SELECT * " +
            "FROM chapters " +
            "WHERE id = :id " +
            "")
    public abstract Chapter fetchById(final long id);

    /**
     * Get all chapters that belong to the given subject.
     *
     * @param subjectId long (main subject id)
     * @return List&lt;Chapter&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM chapters " +
            "WHERE subject_id = :subjectId " +
            "ORDER BY `index` ASC " +
            "")
    public abstract List<Chapter> fetchAllBySubjectId(long subjectId);

    /**
     * Stores a Chapter entry.
     *
     * @param chapter Chapter entity to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final Chapter chapter);

    /**
     * Updates a Chapter entry.
     *
     * @param chapter Chapter entity with editable fields
     */
    @Update
    public abstract void update(final Chapter chapter);

    /**
     * Deletes a Chapter entry.
     *
     * @param chapter Chapter entity to delete
     */
    @Delete
    public abstract void delete(final Chapter chapter);

    /**
     * Resets updated_at date for all chapters.
     */
    @Query("" +
            "UPDATE chapters " +
            "SET updated_at = 0 " +
            "")
    public abstract void resetUpdatedAt();

    /**
     * Stores the entity or updates if id already exists.
     *
     * @param chapterInput The entity to be stored.
     */
    public void keep(final Chapter chapterInput) {

        // The input's id is read first, so a null input throws here before anything is written.
        final Chapter chapter = fetchById(chapterInput.id);

        // A null result means no row with this id exists, so the input is inserted. Otherwise the
        // existing row is updated with the input's fields.
        if (chapter == null) {
            store(chapterInput);
        } else {
            update(chapterInput);
        }
    }
}
