/*
 * Failure reported while a content unit runs, carrying a list of message strings next to the
 * inherited id and URL. getMessage joins that list through Collections.joinStrings, while toString
 * prints the list's own string form.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.tools.Collections;

import java.util.List;

public class ConsumerKitRuntimeException extends ConsumerKitException {

    public final List<String> messages;

    public ConsumerKitRuntimeException(final String message, final long contentUnitId, final String zippedContentUrl, final List<String> messages) {
        super(message, contentUnitId, zippedContentUrl);

        this.messages = messages;
    }

    @NonNull
    @Override
    public String getMessage() {
        // Adds the joined messages to the base text; the list is used as it was passed to the
        // constructor.
        return super.getMessage() + " :: " +
                "messages " + Collections.joinStrings(messages) + "; " +
                "contentUnitId: " + contentUnitId + "; " +
                "zippedContentUrl: " + zippedContentUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConsumerKitRuntimeException{" +
                "messages=" + messages +
                ", contentUnitId=" + contentUnitId +
                ", zippedContentUrl='" + zippedContentUrl + '\'' +
                '}';
    }
}
