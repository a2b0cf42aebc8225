/*
 * Immutable upload outcome: a success flag and an exception, which the class does not require to
 * be null on success.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class LrsUploadResult implements DataEntity {
    public final boolean success;
    public final Exception exception;

    public LrsUploadResult(final boolean success, final Exception exception) {
        this.success = success;
        this.exception = exception;
    }
}
