/*
 * Unchecked IllegalStateException carrying the fixed message that the SpotServerConfiguration is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotServerConfigurationUndefinedException extends IllegalStateException {
    public SpotServerConfigurationUndefinedException() {
        super("SpotServerConfiguration is undefined");
    }
}
