package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

/**
 * An exception which gets thrown if the local downloadTypes are out of sync with the remote ones.
 */
public class DownloadTypeSyncException extends IllegalStateException {

    /**
     * Unchecked (IllegalStateException), so callers are not forced to catch it.
     */
    public DownloadTypeSyncException() {
        super("exception thrown as local downloadTypes are out of sync with remote");
    }
}
