package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * All fields can be reassigned. subjectId and chapterId may be null.
 */
public class LatestUserChapter implements DataEntity {
    public String userId;
    public Long subjectId;
    public Long chapterId;

    public LatestUserChapter(
            final String userId,
            final Long subjectId,
            final Long chapterId) {
        this.userId = userId;
        this.subjectId = subjectId;
        this.chapterId = chapterId;
    }
}
