/*
 * Unchecked IllegalStateException that DownloadableTypesObservable raises when its chain produces
 * no list.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class DownloadableTypesUndefinedException extends IllegalStateException {

    public DownloadableTypesUndefinedException() {
        super("DownloadableTypes are undefined");
    }

}
