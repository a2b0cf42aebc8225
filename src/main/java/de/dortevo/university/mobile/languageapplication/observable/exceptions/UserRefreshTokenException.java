/*
 * Unchecked IllegalStateException with a fixed message reporting that refreshing a token failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserRefreshTokenException extends IllegalStateException {
    public UserRefreshTokenException() {
        super("Refreshing token failed");
    }
}
