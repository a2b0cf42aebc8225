/*
 * Unchecked IllegalStateException with a fixed message signalling that a translation is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class TranslationUndefinedException extends IllegalStateException {
    public TranslationUndefinedException() {
        super("Translation is undefined");
    }
}
