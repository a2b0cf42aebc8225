package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

public class ReleaseNote implements DataEntity {

    public final long id;

    public final String version;

    public final int page;

    /**
     * Stored as given; nothing here compares it with the current time.
     */
    public final Date validUntil;

    public final String title;

    public final String description;

    public final String imageResource;

    /**
     * Final, so marking a note read means building a new instance.
     */
    public final boolean read;

    /**
     * Convenience form that sets id to 0; every other value passes straight through.
     */
    public ReleaseNote(
            final String version,
            final int page,
            final Date validUntil,
            final String title,
            final String description,
            final String imageResource,
            final boolean read) {

        this(0L, version, page, validUntil, title, description, imageResource, read);
    }

    public ReleaseNote(
            final long id,
            final String version,
            final int page,
            final Date validUntil,
            final String title,
            final String description,
            final String imageResource,
            final boolean read) {

        this.id = id;
        this.version = version;
        this.page = page;
        this.validUntil = validUntil;
        this.title = title;
        this.description = description;
        this.imageResource = imageResource;
        this.read = read;
    }
}
