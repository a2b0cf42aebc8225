/*
 * Unchecked IllegalStateException with a fixed message saying keyboards are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class KeyboardsUndefinedException extends IllegalStateException {

    public KeyboardsUndefinedException() {
        super("Keyboards are undefined");
    }

}
