/*
 * Final unchecked IllegalStateException whose fixed message says only one anonymous user is
 * allowed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public final class AnonymousUsersLimitException extends IllegalStateException {

    public AnonymousUsersLimitException() {
        super("You can have just one anonymous user");
    }

}
