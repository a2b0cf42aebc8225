package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;
import java.util.List;

public class Chapter implements ExpirableEntity {

    public final long id;
    public final int index;
    public final long subjectId;
    public final String title;
    public final String section;
    public final String iconUrl;
    public final Date remoteUpdatedAt;
    public final Date remoteChildrenUpdatedAt;
    public final Date updatedAt;

    /**
     * Not set by the constructor; stays null until assigned.
     */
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

    /**
     * Returns the local updatedAt. The two remote dates are kept as separate fields and are not
     * returned here.
     */
    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
