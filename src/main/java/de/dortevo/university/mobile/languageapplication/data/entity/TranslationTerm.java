package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

public class TranslationTerm implements ExpirableEntity {

    public final long id;

    public final String term;

    public final String translation;

    public final String sourceLanguage;

    public final String targetLanguage;

    public final Date updatedAt;

    /**
     * Sets id to 0 and updatedAt to the current time, so UpToDateChecker judges a new term from
     * its creation moment.
     */
    public TranslationTerm(
            final String term,
            final String translation,
            final String sourceLanguage,
            final String targetLanguage) {

        this(0L, term, translation, sourceLanguage, targetLanguage, new Date());
    }

    /**
     * Stores updatedAt as given; a null value goes straight to the checker.
     */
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
        return UpToDateChecker.isUpToDate(this);
    }
}
