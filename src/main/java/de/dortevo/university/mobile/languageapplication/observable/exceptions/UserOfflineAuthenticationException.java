/*
 * Unchecked IllegalStateException with a fixed message reporting that offline authentication
 * failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserOfflineAuthenticationException extends IllegalStateException {
    public UserOfflineAuthenticationException() {
        super("Offline authentication failed");
    }
}
