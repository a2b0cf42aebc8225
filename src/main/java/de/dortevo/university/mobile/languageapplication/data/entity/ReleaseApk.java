/*
 * Room entity for a downloadable release, keyed by its non-null tag. The version and url strings
 * are stored as given.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings("unused")
@Entity(tableName = "release_apks")
public class ReleaseApk implements DataEntity {

    /**
     * Tag is the primary key, so each tag maps to at most one row.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "tag")
    public final String tag;

    @ColumnInfo(name = "version")
    public final String version;

    @ColumnInfo(name = "url")
    public final String url;

    public ReleaseApk(final String tag, final String version, final String url) {
        this.tag = tag;
        this.version = version;
        this.url = url;
    }
}
