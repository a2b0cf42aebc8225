/*
 * Room row in consumer_kit_wrapper holding a version string and a content URL for each tag.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "consumer_kit_wrapper")
public class ConsumerKitWrapper implements DataEntity {
    /**
     * The tag is the primary key and is not generated, so callers must supply a non-null tag that
     * is unique in the table.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "tag")
    public final String tag;
    @ColumnInfo(name = "version")
    public final String version;
    @ColumnInfo(name = "content_url")
    public final String contentUrl;

    public ConsumerKitWrapper(final String tag, final String version, final String contentUrl) {
        this.tag = tag;
        this.version = version;
        this.contentUrl = contentUrl;
    }
}
