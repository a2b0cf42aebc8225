/*
 * Unchecked IllegalStateException with a fixed message saying the chapter is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ChapterUndefinedException extends IllegalStateException {

    public ChapterUndefinedException() {
        super("Chapter is undefined");
    }

}
