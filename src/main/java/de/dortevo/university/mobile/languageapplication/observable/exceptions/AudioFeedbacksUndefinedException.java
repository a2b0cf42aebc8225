/*
 * Unchecked IllegalStateException with a fixed message saying audio feedbacks are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class AudioFeedbacksUndefinedException extends IllegalStateException {

    public AudioFeedbacksUndefinedException() {
        super("Audio Feedbacks are undefined");
    }

}
