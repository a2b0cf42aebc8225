/*
 * Unchecked IllegalStateException with a fixed message reporting a failed logout.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserLogoutException extends IllegalStateException {
    public UserLogoutException() {
        super("Logout failed");
    }
}
