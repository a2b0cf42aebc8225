/*
 * An immutable pairing of a chapter id with a calculated integer score.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class ChapterScorePair implements DataEntity {

    public final long chapter;

    public final int calculated;

    public ChapterScorePair(long chapter, int calculated) {
        this.chapter = chapter;
        this.calculated = calculated;
    }
}
