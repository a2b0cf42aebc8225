/*
 * Base exception for failures tied to one content unit, carrying that unit's id and its zipped
 * content URL as public fields. Subclasses set both through this constructor and add their own
 * details to the message text.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit;

import androidx.annotation.NonNull;

public abstract class ConsumerKitException extends Exception {

    public final long contentUnitId;
    public final String zippedContentUrl;

    public ConsumerKitException(final String message, final long contentUnitId, final String zippedContentUrl) {
        super(message);

        this.contentUnitId = contentUnitId;
        this.zippedContentUrl = zippedContentUrl;
    }

    @NonNull
    @Override
    public String getMessage() {
        // Appends the id and URL after the text given to the constructor, separated by " :: ", so
        // a log line shows which unit failed, e.g. "text :: contentUnitId: 4; zippedContentUrl:
        // u".
        return super.getMessage() + " :: " +
                "contentUnitId: " + contentUnitId + "; " +
                "zippedContentUrl: " + zippedContentUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConsumerKitException{" +
                "contentUnitId=" + contentUnitId +
                ", zippedContentUrl='" + zippedContentUrl + '\'' +
                '}';
    }
}
