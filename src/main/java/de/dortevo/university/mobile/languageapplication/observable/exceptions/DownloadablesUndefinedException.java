/*
 * Unchecked IllegalStateException with a fixed message saying downloadables are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class DownloadablesUndefinedException extends IllegalStateException {

    public DownloadablesUndefinedException() {
        super("Downloadables are undefined");
    }

}
