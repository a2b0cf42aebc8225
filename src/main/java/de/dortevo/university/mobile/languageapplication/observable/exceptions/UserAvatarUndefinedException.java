/*
 * Unchecked IllegalStateException with a fixed message signalling that the user avatar is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserAvatarUndefinedException extends IllegalStateException {
    public UserAvatarUndefinedException() {
        super("User Avatar is undefined");
    }
}
