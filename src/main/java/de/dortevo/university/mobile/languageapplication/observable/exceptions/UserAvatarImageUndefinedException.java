/*
 * Unchecked IllegalStateException with a fixed message signalling that the user avatar image is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserAvatarImageUndefinedException extends IllegalStateException {
    public UserAvatarImageUndefinedException() {
        super("User Avatar Image is undefined");
    }
}
