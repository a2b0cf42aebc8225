/*
 * Unchecked IllegalStateException with a fixed message signalling that the user already exists.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserAlreadyExistsException extends IllegalStateException {
    public UserAlreadyExistsException() {
        super("User Already exists");
    }
}
