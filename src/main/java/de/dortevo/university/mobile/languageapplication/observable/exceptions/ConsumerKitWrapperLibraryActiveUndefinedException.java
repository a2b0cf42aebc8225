/*
 * Unchecked IllegalStateException with a fixed message saying the Consumer Kit Wrapper Library
 * Active value is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ConsumerKitWrapperLibraryActiveUndefinedException extends IllegalStateException {

    public ConsumerKitWrapperLibraryActiveUndefinedException() {
        super("Consumer Kit Wrapper Library Active is undefined");
    }

}
