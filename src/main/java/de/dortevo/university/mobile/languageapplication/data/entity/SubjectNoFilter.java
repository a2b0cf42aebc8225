/*
 * Subject extended with a status string. The constructor forwards every other value to Subject, so
 * the expiry check and the chapters field behave as they do there.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

public class SubjectNoFilter extends Subject {

    public final String status;

    /**
     * In this signature status sits between backgroundUrl and the remote timestamps, which
     * Subject's parameter list lacks, so arguments must follow this order.
     */
    public SubjectNoFilter(
            final long id,
            final int index,
            final String title,
            final String language,
            final String pathColor,
            final String backgroundUrl,
            final String status,
            final Date remoteUpdatedAt,
            final Date remoteChildrenUpdatedAt,
            final Date updatedAt) {

        super(
                id,
                index,
                title,
                language,
                pathColor,
                backgroundUrl,
                remoteUpdatedAt,
                remoteChildrenUpdatedAt,
                updatedAt);

        this.status = status;
    }
}
