/*
 * Unchecked IllegalStateException with a fixed message reporting that a token refresh failed
 * because the connection failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserRefreshTokenConnectionFailedException extends IllegalStateException {
    public UserRefreshTokenConnectionFailedException() {
        super("Refreshing token failed, connection failed");
    }
}
