/*
 * Immutable pair of a subject id, held in the field named subject, and a timestamp for when that
 * subject's children were updated.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

public class SubjectChildrenUpdatedAtPair implements DataEntity {

    public final long subject;

    public final Date childrenUpdatedAt;

    public SubjectChildrenUpdatedAtPair(final long subject, final Date childrenUpdatedAt) {
        this.subject = subject;
        this.childrenUpdatedAt = childrenUpdatedAt;
    }
}
