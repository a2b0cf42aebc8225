/*
 * Unchecked IllegalStateException with a fixed message saying chapters are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ChaptersUndefinedException extends IllegalStateException {

    public ChaptersUndefinedException() {
        super("Chapters are undefined");
    }

}
