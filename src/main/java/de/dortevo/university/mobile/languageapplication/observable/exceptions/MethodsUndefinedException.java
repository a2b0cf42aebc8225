/*
 * Unchecked IllegalStateException with a fixed message saying methods are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class MethodsUndefinedException extends IllegalStateException {

    public MethodsUndefinedException() {
        super("Methods are undefined");
    }

}
