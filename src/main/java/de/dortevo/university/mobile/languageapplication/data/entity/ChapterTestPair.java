/*
 * Pairs a chapter id with a test id; the test is a boxed Long and may be null.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class ChapterTestPair implements DataEntity {
    public final long chapter;
    public final Long test;

    public ChapterTestPair(final long chapter, final Long test) {
        this.chapter = chapter;
        this.test = test;
    }
}
