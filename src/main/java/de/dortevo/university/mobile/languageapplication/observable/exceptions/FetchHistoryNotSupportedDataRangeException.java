/*
 * Unchecked IllegalStateException with a fixed message rejecting a data range that history
 * fetching does not support.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class FetchHistoryNotSupportedDataRangeException extends IllegalStateException {

    public FetchHistoryNotSupportedDataRangeException() {
        super("Not supported data rance for fetching history");
    }

}
