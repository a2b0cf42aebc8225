/*
 * Final unchecked IllegalStateException with a fixed message saying the daily chat limit was
 * reached.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public final class ChatLimitReachedException extends IllegalStateException {

    public ChatLimitReachedException() {
        super("Chat daily limit reached");
    }

}
