/*
 * Classifies failures by HTTP status: 404 counts as not found and 501 as not implemented. The
 * Throwable overloads dispatch on runtime type, and any other type or a null gives false.
 */
package de.dortevo.university.mobile.languageapplication.api.tools;

import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestCodedFailedException;
import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.PersistAssetException;

public class RequestFailedAnalyzer {

    private RequestFailedAnalyzer() { }

    public static boolean isNotFound(final RequestCodedFailedException e) {
        return e != null && isNotFound(e.getCode());
    }

    public static boolean isNotFound(final PersistAssetException e) {
        // Checks the wrapped throwable again, so a 404 nested inside several PersistAssetException
        // layers is still found.
        return e != null && isNotFound(e.throwable);
    }

    public static boolean isNotFound(final Throwable e) {
        // A null e matches neither instanceof and falls through to false.
        if (e instanceof RequestCodedFailedException) return isNotFound((RequestCodedFailedException)e);
        if (e instanceof PersistAssetException) return isNotFound((PersistAssetException)e);

        return false;
    }

    public static boolean isNotImplemented(final RequestFailedException e) {
        return e != null && isNotImplemented(e.getCode());
    }

    public static boolean isNotImplemented(final Throwable e) {
        // Only RequestFailedException is checked; PersistAssetException wrappers are not unwrapped
        // for 501.
        if (e instanceof RequestFailedException) return isNotImplemented((RequestFailedException)e);

        return false;
    }

    public static boolean isNotFound(final int code) {
        return code == 404;
    }

    public static boolean isNotImplemented(final int code) {
        return code == 501;
    }

}
