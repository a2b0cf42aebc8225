/*
 * Unchecked IllegalStateException carrying the fixed message "Spot identify exception".
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotIdentifyException extends IllegalStateException {

    public SpotIdentifyException() {
        super("Spot identify exception");
    }

}
