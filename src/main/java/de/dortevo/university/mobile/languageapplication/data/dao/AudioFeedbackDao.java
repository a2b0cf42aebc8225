package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import java.util.List;

/**
 * Methods to get, store, and delete audio feedback
 */

public abstract class AudioFeedbackDao {

    /**
     * Fetches all audio feedback entries.
     *
     * @return List of audio feedback entries
     */
    public abstract List<AudioFeedback> fetchAll();

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> when no language is given.
     *
     * @return List of audio feedback entries
     */
    public abstract List<AudioFeedback> doFetchByLanguage();

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> for one language.
     *
     * @param courseName e.g. "hindi"
     * @return List of audio feedback entries for one language
     */
    public abstract List<AudioFeedback> doFetchByLanguage(final String courseName);

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> for one language and _not_ the type given.
     *
     * @param courseName e.g. "hindi"
     * @param exceptType e.g. "debug"
     * @return List of audio feedback entries for one language and _not_ the type given
     */
    public abstract List<AudioFeedback> doFetchByLanguageAndType(final String courseName, final String exceptType);

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> using default audio feedbacks.
     *
     * @param exceptType e.g. "debug"
     * @return List of default audio feedback entries
     */
    public abstract List<AudioFeedback> doFetchDefaultAudioByType(final String exceptType);

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> for one language.
     *
     * @param courseName Nullable
     * @return Not nullable.
     */
    public List<AudioFeedback> fetchByLanguage(final String courseName) {
        // A null course name selects the no-argument query instead of passing null on. Example:
        // fetchByLanguage(null) calls doFetchByLanguage(), fetchByLanguage("hindi") calls
        // doFetchByLanguage("hindi").
        if (courseName == null)
            return doFetchByLanguage();
        else
            return doFetchByLanguage(courseName);
    }

    /**
     * Returns List&lt;AudioFeedback&gt; by language and _not_ type.
     *
     * @param courseName   Nullable. The language to fetch.
     * @param exceptedType Not nullable. The type to _not_ fetch.
     * @return Not nullable.
     */
    public List<AudioFeedback> fetchByLanguageAndType(final String courseName, final String exceptedType) {
        // With no course name the default audio query is used instead. exceptedType is passed
        // unchanged to either query, so the excluded type is never dropped.
        if (courseName == null)
            return doFetchDefaultAudioByType(exceptedType);
        else
            return doFetchByLanguageAndType(courseName, exceptedType);
    }

    /**
     * Returns count of AudioFeedback entries in table using queries.
     *
     * @return int (count)
     */
    public abstract int fetchCount();

    /**
     * Get an AudioFeedback entry by its primary key.
     *
     * @param id long (main id)
     * @return AudioFeedback by id or null
     */
    public abstract AudioFeedback fetchById(final long id);

    /**
     * Stores an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity to be stored
     */
    public abstract void store(final AudioFeedback audioFeedback);

    /**
     * Stores an array of AudioFeedback entries.
     *
     * @param audioFeedbacks AudioFeedback entities to be stored
     */
    public abstract void storeAll(final List<AudioFeedback> audioFeedbacks);

    /**
     * Updates an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity with editable fields
     */
    public abstract void update(final AudioFeedback audioFeedback);

    /**
     * Deletes an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity to delete
     */
    public abstract void delete(final AudioFeedback audioFeedback);

    /**
     * Deletes all entries from the audio feedback table
     */
    public abstract void deleteAll();
}
