/*
 * Unchecked IllegalStateException with a fixed message reporting that the user is not confirmed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserNotConfirmedException extends IllegalStateException {
    public UserNotConfirmedException() {
        super("User not confirmed");
    }
}
