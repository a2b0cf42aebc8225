package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import java.util.List;

/**
 * Methods to get, store, and delete audio feedback
 */

@Dao
public abstract class AudioFeedbackDao {

    /**
     * Fetches all audio feedback entries.
     *
     * @return List of audio feedback entries
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "")
    public abstract List<AudioFeedback> fetchAll();

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> when no language is given.
     *
     * @return List of audio feedback entries
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "WHERE language IS NULL " +
            "")
    public abstract List<AudioFeedback> doFetchByLanguage();

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> for one language.
     *
     * @param courseName e.g. "hindi"
     * @return List of audio feedback entries for one language
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "WHERE language = :courseName " +
            "")
    public abstract List<AudioFeedback> doFetchByLanguage(final String courseName);

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> for one language and the type given.
     *
     * @param courseName e.g. "hindi"
     * @param type e.g. "SLIDESHOW"
     * @return List of audio feedback entries for one language and the type given
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "WHERE language = :courseName " +
            "AND audio_feedback_type = :type " +
            "")
    public abstract List<AudioFeedback> doFetchByLanguageAndType(final String courseName, final String type);

    /**
     * Returns <code>List&lt;AudioFeedback&gt;</code> using default audio feedbacks.
     *
     * @param type e.g. "SLIDESHOW"
     * @return List of default audio feedback entries
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "WHERE language IS NULL " +
            "AND audio_feedback_type = :type " +
            "")
    public abstract List<AudioFeedback> doFetchDefaultAudioByType(final String type);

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
     * Returns List&lt;AudioFeedback&gt; by language and type.
     *
     * @param courseName   Nullable. The language to fetch.
     * @param type Not nullable. The type to fetch.
     * @return Not nullable.
     */
    public List<AudioFeedback> fetchByLanguageAndType(final String courseName, final String type) {
        // With no course name the default audio query is used instead. type is passed
        // unchanged to either query.
        if (courseName == null)
            return doFetchDefaultAudioByType(type);
        else
            return doFetchByLanguageAndType(courseName, type);
    }

    /**
     * Returns count of AudioFeedback entries in table using queries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM audio_feedbacks " +
            "")
    public abstract int fetchCount();

    /**
     * Get an AudioFeedback entry by its primary key.
     *
     * @param id long (main id)
     * @return AudioFeedback by id or null
     */
    @Query("" +
            "SELECT * " +
            "FROM audio_feedbacks " +
            "WHERE id = :id " +
            "")
    public abstract AudioFeedback fetchById(final long id);

    /**
     * Stores an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final AudioFeedback audioFeedback);

    /**
     * Stores an array of AudioFeedback entries.
     *
     * @param audioFeedbacks AudioFeedback entities to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void storeAll(final List<AudioFeedback> audioFeedbacks);

    /**
     * Updates an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity with editable fields
     */
    @Update
    public abstract void update(final AudioFeedback audioFeedback);

    /**
     * Deletes an AudioFeedback entry.
     *
     * @param audioFeedback AudioFeedback entity to delete
     */
    @Delete
    public abstract void delete(final AudioFeedback audioFeedback);

    /**
     * Deletes all entries from the audio feedback table
     */
    @Query("" +
            "DELETE FROM audio_feedbacks " +
            "")
    public abstract void deleteAll();
}
