/*
 * Unchecked IllegalStateException with a fixed message saying anonymous registration is already in
 * progress.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class RegisterAnonymousInProgressException extends IllegalStateException {

    public RegisterAnonymousInProgressException() {
        super("Register Anonymous is currently in progress");
    }

}
