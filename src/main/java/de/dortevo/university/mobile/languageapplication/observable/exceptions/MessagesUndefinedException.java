/*
 * Unchecked IllegalStateException with a fixed message saying messages are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class MessagesUndefinedException extends IllegalStateException {

    public MessagesUndefinedException() {
        super("Messages are undefined");
    }

}
