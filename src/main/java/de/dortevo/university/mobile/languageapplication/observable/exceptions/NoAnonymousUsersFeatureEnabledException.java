/*
 * Unchecked IllegalStateException with a fixed message saying the NoAnonymousUsers feature is
 * enabled.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class NoAnonymousUsersFeatureEnabledException extends IllegalStateException {

    public NoAnonymousUsersFeatureEnabledException() {
        super("NoAnonymousUsers feature is enabled");
    }

}
