package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * Asset metadata. Size is a long, so values beyond int range fit. Freshness goes through
 * UpToDateChecker.
 */
public class Asset implements ExpirableEntity {

    public final long id;
    public final String type;
    public final String title;
    public final long size;
    public final String contentUrl;
    public final Date updatedAt;

    public Asset(long id, String type, String title, long size, String contentUrl, Date updatedAt) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.size = size;
        this.contentUrl = contentUrl;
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
