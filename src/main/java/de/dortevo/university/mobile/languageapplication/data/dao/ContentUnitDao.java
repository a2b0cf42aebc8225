package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.util.List;

/**
 * Content unit storage; keep() builds insert-or-update on top of the abstract fetchById, store and
 * update.
 */
@Dao
public abstract class ContentUnitDao {

    /**
     * Returns total count of content unit entries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM content_units " +
            "")
    public abstract int fetchCount();

    /**
     * Get a ContentUnit entry by its primary key.
     *
     * @param id long (main id)
     * @return ContentUnit (content unit by id or null)
     */
    @Query("" +
            "SELECT * " +
            "FROM content_units " +
            "WHERE id = :id " +
            "")
    public abstract ContentUnit fetchById(final long id);

    /**
     * Finds a ContentUnit by its zipped_content_mask field.
     *
     * @param zippedContentMask String
     * @return ContentUnit
     */
    @Query("" +
            "SELECT * " +
            "FROM content_units " +
            "WHERE zipped_content_url LIKE :zippedContentMask " +
            "LIMIT 1 " +
            "")
    public abstract ContentUnit fetchByZippedContentMask(final String zippedContentMask);

    /**
     * Get all ContentUnit entries by Chapter id.
     *
     * @param chapterId long (main chapter id)
     * @return List&lt;ContentUnit&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM content_units " +
            "WHERE chapter_id = :chapterId " +
            "")
    public abstract List<ContentUnit> fetchByChapterId(final long chapterId);

    /**
     * Returns a Chapter from ContentUnit's chapter_id field.
     *
     * @param id long (main id)
     * @return Chapter
     */
    @Query("" +
            "SELECT * " +
            "FROM chapters " +
            "WHERE id = :id " +
            "")
    public abstract Chapter fetchChapterById(final long id);

    /**
     * Returns a Subject from Chapter's subject_id field (indirectly).
     *
     * @param id long (main id)
     * @return Subject
     */
    @Query("" +
            "SELECT * " +
            "FROM subjects " +
            "WHERE id = :id " +
            "")
    public abstract Subject fetchSubjectById(final long id);

    /**
     * Returns List&lt;String&gt; of all zipped_content_url fields.
     *
     * @return List&lt;String&gt;
     */
    @Query("" +
            "SELECT zipped_content_url " +
            "FROM content_units " +
            "")
    public abstract List<String> fetchAllZippedContentUrls();

    /**
     * Stores a ContentUnit entry.
     *
     * @param contentUnit ContentUnit entity to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final ContentUnit contentUnit);

    /**
     * Updates a ContentUnit entry.
     *
     * @param contentUnit ContentUnit entity with editable fields
     */
    @Update
    public abstract void update(final ContentUnit contentUnit);

    /**
     * Deletes a ContentUnit entry.
     *
     * @param contentUnit ContentUnit entity to delete
     */
    @Delete
    public abstract void delete(final ContentUnit contentUnit);

    /**
     * Stores the entity or updates if id already exists.
     *
     * @param contentUnitInput The entity to be stored.
     */
    @Transaction
    public void keep(final ContentUnit contentUnitInput) {

        // The lookup by the input's id decides between insert and update; a null input throws
        // here.
        final ContentUnit contentUnit = fetchById(contentUnitInput.id);

        // No row found: store inserts the input. Row found: update overwrites it with the input,
        // and the fetched entity is not used further.
        if (contentUnit == null) {
            store(contentUnitInput);
        } else {
            update(contentUnitInput);
        }
    }
}
