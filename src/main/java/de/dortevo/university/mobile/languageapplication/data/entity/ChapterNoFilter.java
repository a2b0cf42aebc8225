/*
 * A Chapter subclass that adds a status string and a separate list of unfiltered content units. It
 * passes every shared value to Chapter's constructor unchanged.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.List;

public class ChapterNoFilter extends Chapter {

    /**
     * This field and the list below have no Room annotations in this class.
     */
    public final String status;

    /**
     * Separate from the inherited contentUnits, so filling one leaves the other null.
     */
    public List<ContentUnitNoFilter> noFilterContentUnits;

    public ChapterNoFilter(long id,
                           int index,
                           long subjectId,
                           String title,
                           String section,
                           String iconUrl,
                           String status,
                           Date remoteUpdatedAt,
                           Date remoteChildrenUpdatedAt,
                           Date updatedAt) {
        // The argument order differs from this constructor's own: status is taken out before the
        // dates are passed on.
        super(id, index, subjectId, title, section, iconUrl, remoteUpdatedAt, remoteChildrenUpdatedAt, updatedAt);
        this.status = status;
    }

}
