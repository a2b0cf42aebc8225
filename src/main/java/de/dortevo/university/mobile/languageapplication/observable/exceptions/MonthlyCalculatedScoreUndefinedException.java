/*
 * Unchecked IllegalStateException with a fixed message saying the monthly calculated score is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class MonthlyCalculatedScoreUndefinedException extends IllegalStateException {

    public MonthlyCalculatedScoreUndefinedException() {
        super("Monthly Calculated Score is undefined");
    }

}
