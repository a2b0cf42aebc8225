/*
 * Unchecked IllegalStateException with a fixed message signalling that SubjectTestPairs are
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SubjectTestPairsUndefinedException extends IllegalStateException {
    public SubjectTestPairsUndefinedException() {
        super("SubjectTestPairs are undefined");
    }
}
