/*
 * Room row of keywords: one typed value at a given index within a content unit, Serializable so it
 * can travel inside a ContentUnit.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "keywords")
public class Keyword implements DataEntity, Serializable {
    /**
     * The id is supplied by the caller, not generated; contentUnitId has no declared foreign key,
     * so Room does not enforce that the unit exists.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "content_unit_id")
    public final long contentUnitId;
    @ColumnInfo(name = "index")
    public final int index;
    @ColumnInfo(name = "type")
    public final String type;
    @ColumnInfo(name = "value")
    public final String value;

    public Keyword(final long id, final long contentUnitId, final int index, final String type, final String value) {
        this.id = id;
        this.contentUnitId = contentUnitId;
        this.index = index;
        this.type = type;
        this.value = value;
    }
}
