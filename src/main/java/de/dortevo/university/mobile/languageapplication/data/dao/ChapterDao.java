package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import java.util.List;

/**
 * Methods to get, keep, store, update, and delete chapters
 */

public abstract class ChapterDao {

    /**
     * Returns total count of chapter entries.
     *
     * @return int (count)
     */
    public abstract int fetchCount();

    /**
     * Get all Chapter entries.
     *
     * @return List&lt;Chapter&gt;
     */
    public abstract List<Chapter> fetchAll();

    /**
     * Get a Chapter entry by its primary key.
     *
     * @param id long (main id)
     * @return Chapter
     */
    public abstract Chapter fetchById(final long id);

    /**
     * Get all chapters that belong to the given subject.
     *
     * @param subjectId long (main subject id)
     * @return List&lt;Chapter&gt;
     */
    public abstract List<Chapter> fetchAllBySubjectId(long subjectId);

    /**
     * Stores a Chapter entry.
     *
     * @param chapter Chapter entity to be stored
     */
    public abstract void store(final Chapter chapter);

    /**
     * Updates a Chapter entry.
     *
     * @param chapter Chapter entity with editable fields
     */
    public abstract void update(final Chapter chapter);

    /**
     * Deletes a Chapter entry.
     *
     * @param chapter Chapter entity to delete
     */
    public abstract void delete(final Chapter chapter);

    /**
     * Resets updated_at date for all chapters.
     */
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
