/*
 * Pairs a subject id with an integer calculated value; Score uses the same name for its calculated
 * column.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class SubjectScorePair implements DataEntity {

    public final long subject;

    public final int calculated;

    public SubjectScorePair(final long subject, final int calculated) {
        this.subject = subject;
        this.calculated = calculated;
    }
}
