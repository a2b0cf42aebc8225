/*
 * Unchecked IllegalStateException with a fixed message saying the keyboard is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class KeyboardUndefinedException extends IllegalStateException {

    public KeyboardUndefinedException() {
        super("Keyboard is undefined");
    }

}
