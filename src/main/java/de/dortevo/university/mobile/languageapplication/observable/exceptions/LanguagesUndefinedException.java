/*
 * Unchecked IllegalStateException with a fixed message saying languages are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class LanguagesUndefinedException extends IllegalStateException {

    public LanguagesUndefinedException() {
        super("Languages are undefined");
    }

}
