/*
 * Unchecked IllegalStateException whose message appends the given throwable's text, which is also
 * kept in the public throwable field.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserBatchOnlineVerificationFailedException extends IllegalStateException {
    public final Throwable throwable;

    public UserBatchOnlineVerificationFailedException(final Throwable throwable) {
        super("User cannot be verified online because " + throwable);
        this.throwable = throwable;
    }
}
