/*
 * Immutable record pairing a language with a size in raw bytes form and a preformatted text form;
 * the constructor does not check that the two agree.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class CleanupSummaryItem {
    public final long fileSize;
    public final String humanReadableFileSize;
    public final String language;

    public CleanupSummaryItem(final long fileSize, final String humanReadableFileSize, final String language) {
        this.fileSize = fileSize;
        this.humanReadableFileSize = humanReadableFileSize;
        this.language = language;
    }
}
