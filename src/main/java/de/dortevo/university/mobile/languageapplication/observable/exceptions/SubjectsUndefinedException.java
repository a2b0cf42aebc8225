/*
 * Unchecked IllegalStateException with a fixed message signalling that subjects are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SubjectsUndefinedException extends IllegalStateException {
    public SubjectsUndefinedException() {
        super("Subjects are undefined");
    }
}
