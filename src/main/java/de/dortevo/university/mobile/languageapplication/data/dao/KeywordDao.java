package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;

import java.util.List;

/**
 * Keywords are read per content unit, and deleteByContentUnitId removes them as a group.
 */
public abstract class KeywordDao {

    /**
     * Returns total count of keyword entries.
     *
     * @return int (count)
     */
    public abstract int fetchCount();

    /**
     * Get a Keyword entry by its primary key.
     *
     * @param id long (main id)
     * @return Keyword
     */
    public abstract Keyword fetchById(final long id);

    /**
     * Returns List&lt;Keyword&gt; of a content unit.
     *
     * @param contentUnitId long (main id)
     * @return List&lt;Keyword&gt;
     */
    public abstract List<Keyword> fetchByContentUnitId(final long contentUnitId);

    /**
     * Stores a Keyword entry.
     *
     * @param keyword Keyword entity to be stored
     */
    public abstract void store(final Keyword keyword);

    /**
     * Updates a Keyword entry.
     *
     * @param keyword Keyword entity with editable fields
     */
    public abstract void update(final Keyword keyword);

    /**
     * Deletes a Keyword entry.
     *
     * @param keyword Keyword entity to delete
     */
    public abstract void delete(final Keyword keyword);

    /**
     * Deletes all keywords in a content unit.
     *
     * @param contentUnitId long (main id)
     */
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
