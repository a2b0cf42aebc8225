/*
 * Unchecked IllegalStateException with a fixed message saying the monthly score is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class MonthlyScoreUndefinedException extends IllegalStateException {

    public MonthlyScoreUndefinedException() {
        super("Monthly Score is undefined");
    }

}
