/*
 * Unchecked exception, an IllegalStateException subclass, whose fixed message says generating an
 * authentication key failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserGenerateAuthenticationKeyException extends IllegalStateException {

    public UserGenerateAuthenticationKeyException() {
        super("Generating Authentication key failed");
    }

}
