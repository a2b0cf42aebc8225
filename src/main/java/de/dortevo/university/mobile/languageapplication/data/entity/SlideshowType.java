/*
 * Room entity mapping a slideshow id to a type string.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
        tableName = "slideshow_types",
        indices = @Index("slideshow_id")
)
public class SlideshowType implements DataEntity {

    @PrimaryKey
    @ColumnInfo(name = "slideshow_id")
    public final long slideshowId;

    @ColumnInfo(name = "type")
    public final String type;

    public SlideshowType(final long slideshowId, final String type) {
        this.slideshowId = slideshowId;
        this.type = type;
    }
}
