/*
 * Pairs a ChapterUpdateStatus code with its subject id, carrying chapter differences only for
 * STATUS_UPDATES_AVAILABLE and null in every other case built here.
 */
package de.dortevo.university.mobile.languageapplication.update;

public class SubjectUpdateDifference {
    public final long subjectId;
    public final int status;
    public final ChaptersUpdateDifference chaptersUpdateDifference;


    public SubjectUpdateDifference(
            final long subjectId,
            final int status,
            final ChaptersUpdateDifference chaptersUpdateDifference
    ) {
        this.subjectId = subjectId;
        this.status = status;
        this.chaptersUpdateDifference = chaptersUpdateDifference;
    }
}
