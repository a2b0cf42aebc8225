/*
 * Unchecked IllegalStateException with a fixed message saying the monthly offline score is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class MonthlyOfflineScoreUndefinedException extends IllegalStateException {

    public MonthlyOfflineScoreUndefinedException() {
        super("Monthly Offline Score is undefined");
    }

}
