/*
 * Unchecked IllegalStateException with a fixed message signalling that the weekly score is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class WeeklyScoreUndefinedException extends IllegalStateException {
    public WeeklyScoreUndefinedException() {
        super("Weekly Score is undefined");
    }
}
