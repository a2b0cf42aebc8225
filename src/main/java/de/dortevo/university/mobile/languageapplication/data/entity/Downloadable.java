package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * id and updatedAt are fixed, while language, title, type and contentUrl can be reassigned.
 */
public class Downloadable implements ExpirableEntity {
    public final long id;
    public String language;
    public String title;
    public String type;
    public String contentUrl;
    public final Date updatedAt;

    public Downloadable(final long id, final String language, final String title, final String type, final String contentUrl, final Date updatedAt) {
        this.id = id;
        this.language = language;
        this.title = title;
        this.type = type;
        this.contentUrl = contentUrl;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The freshness decision is left to UpToDateChecker and not made in this class.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
