package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChapterTestItem;

import java.util.List;

/**
 * Dao object that allows access to the database
 * for fetching and storing subject objects.
 *
 * @see Subject
 */
@Dao
public abstract class SubjectDao {

    /**
     * Keeps provided subject.
     * If it already exists, this calls an update.
     * If it does not exist, yet, it will create a new subject.
     *
     * @param subject Subject to be kept
     */
    public void keep(
            final Subject subject) {
        // Select operation by database existence
        final Subject existing = fetchById(subject.id);
        // The existence check and the write are separate statements with no surrounding
        // transaction. fetchById gives null when no row has this id, and a null subject fails here
        // on subject.id.
        if (existing == null) {
            // Reached only when no row had this id. Because store replaces on conflict, a row
            // inserted by another writer since the check is overwritten instead of raising an
            // error.
            store(subject);
        } else {
            // @Update matches by the entity's primary key and changes that row in place. If the
            // row was deleted after the check, nothing is written and no error is raised.
            update(subject);
        }
    }

    /**
     * Stores the provided subject.
     *
     * @param subject Subject to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(
            final Subject subject);

    /**
     * Updates the provided subject.
     *
     * @param subject Subject to be updated
     */
    @Update
    public abstract void update(
            final Subject subject);

    /**
     * Fetches a list of all subjects.
     *
     * @return Fetched subjects
     */
    @Query("" +
            "SELECT * " +
            "FROM subjects ")
    public abstract List<Subject> fetchAll();

    /**
     * Fetches a list of all subjects by the provided language.
     *
     * @param language Content unit source language for which subjects should be fetched
     * @return Fetched subjects
     */
    @Query("" +
            "SELECT * " +
            "FROM subjects s " +
            "WHERE s.language = :language")
    public abstract List<Subject> fetchAllByLanguage(
            final String language);

    /**
     * Fetches a subject by the provided ID.
     *
     * @param id ID of the subject to be fetched
     * @return Fetched subject
     */
    @Query("" +
            "SELECT * " +
            "FROM subjects " +
            "WHERE id = :id" +
            "")
    public abstract Subject fetchById(
            final long id);

    /**
     * Fetches the total number of subjects in the database.
     *
     * @return Total subject count
     */
    @Query("" +
            "SELECT COUNT(*) " +
            "FROM subjects " +
            "")
    public abstract int fetchCount();

    /**
     * Resets all existing subjects' timestamp.
     */
    @Query("" +
            "UPDATE subjects " +
            "SET updated_at = datetime('now', '-1 year') " +
            "")
    public abstract void resetUpdatedAt();

    /**
     * Deletes the provided subject.
     *
     * @param subject Subject to be deleted
     */
    @Delete
    public abstract void delete(
            final Subject subject);

    /**
     * Fetches a list of all subject/chapter/test item
     * objects by the provided target language and chapter index.
     *
     * @param targetLanguage Target language by which subject/chapter/test items
     *                       should be filtered and fetched
     * @param chapterIndex Index of the chapters whose test content units
     *                     should be fetched
     * @return Fetched subject/chapter/test item objects
     */
    @Query("" +
            "SELECT DISTINCT subjects.id AS subjectId, " +
            "        chapters.id AS chapterId, " +
            "        content_units.id AS testId " +
            "FROM subjects " +
            "JOIN chapters ON chapters.subject_id = subjects.id " +
            "JOIN content_units ON content_units.chapter_id = chapters.id " +
            "WHERE subjects.language = :targetLanguage " +
            "AND chapters.`index` = :chapterIndex " +
            "AND content_units.method = 'TEST'" +
            "")
    public abstract List<SubjectChapterTestItem> fetchAllSubjectChapterTestItems(
            final String targetLanguage, final long chapterIndex);

}
