/*
 * Unchecked IllegalStateException carrying the fixed message "Spot ping exception".
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotPingException extends IllegalStateException {

    public SpotPingException() {
        super("Spot ping exception");
    }

}
