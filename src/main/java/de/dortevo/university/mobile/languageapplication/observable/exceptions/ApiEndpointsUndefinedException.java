/*
 * Final unchecked IllegalStateException whose fixed message reports that ApiEndpoints are
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public final class ApiEndpointsUndefinedException extends IllegalStateException {

    public ApiEndpointsUndefinedException() {
        super("ApiEndpoints are undefined");
    }

}
