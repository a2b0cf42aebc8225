/*
 * Room entity for release-note pages: one row per page of a version, with a validity date, a title
 * and description, an image resource name and a read flag. The @Ignore constructor passes id 0 so
 * Room generates the key on insert. Room reads rows through the full constructor.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "release_notes")
public class ReleaseNote implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "version")
    public final String version;

    /**
     * No unique constraint covers version and page, so two rows can share both.
     */
    @ColumnInfo(name = "page")
    public final int page;

    @ColumnInfo(name = "valid_until")
    public final Date validUntil;

    @ColumnInfo(name = "title")
    public final String title;

    @ColumnInfo(name = "description")
    public final String description;

    @ColumnInfo(name = "image_resource")
    public final String imageResource;

    /**
     * Final, so marking a note read means building a new instance with read set to true and
     * writing that back.
     */
    @ColumnInfo(name = "read")
    public final boolean read;

    @Ignore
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
