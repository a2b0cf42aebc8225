/*
 * Unchecked IllegalStateException with a fixed message saying the content unit is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ContentUnitUndefinedException extends IllegalStateException {

    public ContentUnitUndefinedException() {
        super("Content Unit is undefined");
    }

}
