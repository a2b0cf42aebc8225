/*
 * Unchecked exception for import failures. A given message is prefixed with "Import failed with
 * message ".
 */
package de.dortevo.university.mobile.languageapplication.exchange;

public class ImportFailedException extends IllegalStateException {


    public ImportFailedException() {
        super("Import failed");
    }

    public ImportFailedException(final String message) {
        super("Import failed with message " + message);
    }


}
