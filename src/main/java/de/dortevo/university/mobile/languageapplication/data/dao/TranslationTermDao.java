package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

/**
 * Each row is identified by the triple of source language, target language and source term.
 */
@Dao
public interface TranslationTermDao {

    /**
     * Storing the same triple again overwrites the stored translation.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(
            final TranslationTerm translationTerm);

    /**
     * All three values must match. Returns null when no row does.
     */
    @Query("" +
            "SELECT * " +
            "FROM translation_terms " +
            "WHERE source_language = :primarySourceLanguage " +
            "AND target_language = :primaryTargetLanguage " +
            "AND term = :primarySourceTerm")
    TranslationTerm fetch(
            final String primarySourceLanguage,
            final String primaryTargetLanguage,
            final String primarySourceTerm);

    /**
     * Deletes the provided entry.
     * @param primarySourceLanguage Source language of the primary key
     * @param primaryTargetLanguage Target language of the primary key
     * @param primarySourceTerm Source term of the primary key
     */
    @Query("" +
            "DELETE FROM translation_terms " +
            "WHERE source_language = :primarySourceLanguage " +
            "AND target_language = :primaryTargetLanguage " +
            "AND term = :primarySourceTerm")
    void delete(
            final String primarySourceLanguage,
            final String primaryTargetLanguage,
            final String primarySourceTerm);

}
