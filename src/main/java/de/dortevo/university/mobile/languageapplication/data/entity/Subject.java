/*
 * Room entity for a subject. It holds display data (index, title, language, path colour and
 * background URL) and three timestamps: the remote update times of the subject and of its
 * children, plus a local updatedAt. It meets ExpirableEntity through getUpdatedAt and
 * UpToDateChecker. The chapters list is kept out of the table and starts null until loading code
 * attaches it.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;
import java.util.List;

@Entity(tableName = "subjects")
public class Subject implements ExpirableEntity {

    /**
     * Supplied by the caller, not generated.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "index")
    public final int index;

    @ColumnInfo(name = "title")
    public final String title;

    @ColumnInfo(name = "language")
    public final String language;

    @ColumnInfo(name = "path_color")
    public final String pathColor;

    @ColumnInfo(name = "background_url")
    public final String backgroundUrl;

    @ColumnInfo(name = "remote_updated_at")
    public final Date remoteUpdatedAt;

    /**
     * Kept apart from remoteUpdatedAt, so a change in the children can be recorded without
     * changing the subject's own stamp.
     */
    @ColumnInfo(name = "remote_children_updated_at")
    public final Date remoteChildrenUpdatedAt;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    /**
     * Excluded from the table and not set by any constructor, so it is null until assigned.
     */
    @Ignore
    public List<Chapter> chapters;

    /**
     * Placeholder with id and index set to -1 and every other field null. Callers can test for id
     * -1 to recognise it.
     */
    public static Subject empty() {
        return new Subject(
                -1,
                -1,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public Subject(
            final long id,
            final int index,
            final String title,
            final String language,
            final String pathColor,
            final String backgroundUrl,
            final Date remoteUpdatedAt,
            final Date remoteChildrenUpdatedAt,
            final Date updatedAt) {

        this.id = id;
        this.index = index;
        this.title = title;
        this.language = language;
        this.pathColor = pathColor;
        this.backgroundUrl = backgroundUrl;
        this.remoteUpdatedAt = remoteUpdatedAt;
        this.remoteChildrenUpdatedAt = remoteChildrenUpdatedAt;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        // Delegates to UpToDateChecker, which receives this entity and can read getUpdatedAt.
        return UpToDateChecker.isUpToDate(this);
    }
}
