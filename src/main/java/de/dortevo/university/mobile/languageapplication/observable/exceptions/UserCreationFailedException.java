/*
 * Unchecked IllegalStateException with a fixed message reporting that user creation failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserCreationFailedException extends IllegalStateException {
    public UserCreationFailedException() {
        super("User Creation Failed");
    }
}
