/*
 * Unchecked exception for export failures. A given message is prefixed with "Export failed with
 * message ".
 */
package de.dortevo.university.mobile.languageapplication.exchange;

public class ExportFailedException extends IllegalStateException {


    public ExportFailedException() {
        super("Export failed");
    }

    public ExportFailedException(final String message) {
        super("Export failed with message " + message);
    }


}
