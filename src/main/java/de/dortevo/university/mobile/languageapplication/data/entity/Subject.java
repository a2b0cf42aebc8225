package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;
import java.util.List;

public class Subject implements ExpirableEntity {

    public final long id;

    public final int index;

    public final String title;

    public final String language;

    public final String pathColor;

    public final String backgroundUrl;

    /**
     * Of the three dates, only updatedAt is returned by getUpdatedAt; the other two are stored but
     * not read here.
     */
    public final Date remoteUpdatedAt;

    public final Date remoteChildrenUpdatedAt;

    public final Date updatedAt;

    /**
     * Not part of the constructor; it stays null until assigned.
     */
    public List<Chapter> chapters;

    /**
     * Placeholder with id and index -1 and every other value null; chapters is also left null.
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
        return UpToDateChecker.isUpToDate(this);
    }
}
