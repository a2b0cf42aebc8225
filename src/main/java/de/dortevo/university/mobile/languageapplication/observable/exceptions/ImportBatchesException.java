/*
 * Unchecked exception that keeps the cause of a batch import failure in a public field and
 * includes its message in its own.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ImportBatchesException extends IllegalStateException {

    public final Throwable throwable;

    /**
     * A null throwable yields the message "Import Batches exception :: undefined".
     */
    public ImportBatchesException(final Throwable throwable) {
        super(new StringBuilder("Import Batches exception :: ")
                .append(throwable != null ? throwable.getMessage() : "undefined").toString());

        this.throwable = throwable;
    }

}
