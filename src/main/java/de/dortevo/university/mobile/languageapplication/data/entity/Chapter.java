/*
 * A Room row in the chapters table with an order index, owning subject id, title, section, icon
 * location and three timestamps. The first two timestamps are remote; only updatedAt is the local
 * write time, and it is what getUpdatedAt returns. isUpToDate passes the chapter to
 * UpToDateChecker. A transient list can carry the chapter's content units.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;
import java.util.List;

@Entity(tableName = "chapters")
public class Chapter implements ExpirableEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    /**
     * The column is named index, a word SQL reserves, so hand-written queries must quote it.
     */
    @ColumnInfo(name = "index")
    public final int index;
    /**
     * A plain long with no declared foreign key. Room does not check that the subject exists or
     * cascade deletes from it.
     */
    @ColumnInfo(name = "subject_id")
    public final long subjectId;
    @ColumnInfo(name = "title")
    public final String title;
    @ColumnInfo(name = "section")
    public final String section;
    @ColumnInfo(name = "icon_url")
    public final String iconUrl;
    /**
     * remoteUpdatedAt and remoteChildrenUpdatedAt are stored as given and are not used by
     * getUpdatedAt.
     */
    @ColumnInfo(name = "remote_updated_at")
    public final Date remoteUpdatedAt;
    @ColumnInfo(name = "remote_children_updated_at")
    public final Date remoteChildrenUpdatedAt;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    /**
     * Not a column. It stays null until a caller fills it.
     */
    @Ignore
    public List<ContentUnit> contentUnits;

    public Chapter(long id,
                   int index,
                   long subjectId,
                   String title,
                   String section,
                   String iconUrl,
                   Date remoteUpdatedAt,
                   Date remoteChildrenUpdatedAt,
                   Date updatedAt) {
        this.id = id;
        this.index = index;
        this.subjectId = subjectId;
        this.title = title;
        this.section = section;
        this.iconUrl = iconUrl;
        this.remoteUpdatedAt = remoteUpdatedAt;
        this.remoteChildrenUpdatedAt = remoteChildrenUpdatedAt;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The result is decided by UpToDateChecker, based on this object.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
