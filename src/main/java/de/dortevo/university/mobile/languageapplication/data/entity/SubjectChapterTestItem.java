/*
 * Mutable triple linking a subject id, a chapter id and a test id. The fields are public and
 * non-final, so they can be reassigned.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class SubjectChapterTestItem implements DataEntity {

    public long subjectId;

    public long chapterId;

    public long testId;

    public SubjectChapterTestItem(final long subjectId, final long chapterId, final long testId) {
        this.subjectId = subjectId;
        this.chapterId = chapterId;
        this.testId = testId;
    }
}
