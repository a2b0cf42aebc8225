/*
 * Unchecked IllegalStateException carrying the fixed message "Spot exception".
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotException extends IllegalStateException {

    public SpotException() {
        super("Spot exception");
    }

}
