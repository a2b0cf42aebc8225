/*
 * Unchecked IllegalStateException with a fixed message reporting that online authentication
 * failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserOnlineAuthenticationException extends IllegalStateException {
    public UserOnlineAuthenticationException() {
        super("Online authentication failed");
    }
}
