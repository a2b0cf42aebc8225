/*
 * Unchecked IllegalStateException with a fixed message reporting that refreshing the secret code
 * failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserRefreshSecretCodeException extends IllegalStateException {
    public UserRefreshSecretCodeException() {
        super("Refreshing secret code failed");
    }
}
