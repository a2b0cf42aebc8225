/*
 * Unchecked IllegalStateException with a fixed message reporting a failed login.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserLoginException extends IllegalStateException {
    public UserLoginException() {
        super("Login failed");
    }
}
