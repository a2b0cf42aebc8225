/*
 * Unchecked IllegalStateException with a fixed message saying SpotClientConfiguration is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotClientConfigurationUndefinedException extends IllegalStateException {

    public SpotClientConfigurationUndefinedException() {
        super("SpotClientConfiguration is undefined");
    }

}
