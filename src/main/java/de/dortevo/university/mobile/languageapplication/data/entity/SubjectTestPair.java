/*
 * Links a subject id to an optional chapter and test. The boxed Longs allow null when either is
 * absent.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class SubjectTestPair implements DataEntity {

    public final long subject;

    public final Long chapter;

    public final Long test;

    public SubjectTestPair(final long subject, final Long chapter, final Long test) {
        this.subject = subject;
        this.chapter = chapter;
        this.test = test;
    }
}
