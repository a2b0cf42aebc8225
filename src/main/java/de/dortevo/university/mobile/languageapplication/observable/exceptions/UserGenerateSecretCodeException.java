/*
 * Unchecked IllegalStateException with a fixed message reporting that generating a secret key
 * failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserGenerateSecretCodeException extends IllegalStateException {
    public UserGenerateSecretCodeException() {
        super("Generating Secret key failed");
    }
}
