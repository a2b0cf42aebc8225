package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * Immutable entity; every field is final and set once in the constructor.
 */
@SuppressWarnings("unused")
public class Method implements ExpirableEntity {

    public final long id;

    public final int index;

    public final String name;

    /**
     * Boxed Long, so unlike id it can be null.
     */
    public final Long assetId;

    public final String contentUrl;

    public final Date updatedAt;

    public Method(
            final long id,
            final int index,
            final String name,
            final Long assetId,
            final String contentUrl,
            final Date updatedAt) {

        this.id = id;
        this.index = index;
        this.name = name;
        this.assetId = assetId;
        this.contentUrl = contentUrl;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Delegates to UpToDateChecker with this entity; a null updatedAt reaches the checker
     * unchanged.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
