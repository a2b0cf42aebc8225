/*
 * Room entity caching a translation of a term from a source language into a target language, with
 * an updatedAt timestamp that UpToDateChecker uses for expiry. The short constructor passes id 0
 * so Room generates the key, and stamps the current time. Room reads rows through the full
 * constructor, which keeps the stored date.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

@Entity(tableName = "translation_terms")
public class TranslationTerm implements ExpirableEntity {

    /**
     * No unique index covers term and languages, so inserting the same term again through the
     * short constructor adds a new row instead of replacing the old one.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "term")
    public final String term;

    @ColumnInfo(name = "translation")
    public final String translation;

    @ColumnInfo(name = "source_language")
    public final String sourceLanguage;

    @ColumnInfo(name = "target_language")
    public final String targetLanguage;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    @Ignore
    public TranslationTerm(
            final String term,
            final String translation,
            final String sourceLanguage,
            final String targetLanguage) {

        this(0L, term, translation, sourceLanguage, targetLanguage, new Date());
    }

    public TranslationTerm(
            final long id,
            final String term,
            final String translation,
            final String sourceLanguage,
            final String targetLanguage,
            final Date updatedAt) {

        this.id = id;
        this.term = term;
        this.translation = translation;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        // Passes this instance to the checker, which can read updatedAt through getUpdatedAt.
        return UpToDateChecker.isUpToDate(this);
    }
}
