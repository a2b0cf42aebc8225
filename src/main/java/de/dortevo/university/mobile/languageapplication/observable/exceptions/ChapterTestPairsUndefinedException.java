/*
 * Unchecked IllegalStateException with a fixed message saying ChapterTestPairs are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ChapterTestPairsUndefinedException extends IllegalStateException {

    public ChapterTestPairsUndefinedException() {
        super("ChapterTestPairs are undefined");
    }

}
