/*
 * Failure raised while setting up a content unit, wrapping the underlying throwable alongside the
 * inherited id and URL. Every printStackTrace overload forwards to the wrapped throwable, so a
 * printed trace shows where the cause was thrown rather than where this exception was built.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit;

import androidx.annotation.NonNull;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ConsumerKitInitException extends ConsumerKitException {

    public final Throwable throwable;

    public ConsumerKitInitException(final String message, final long contentUnitId, final String zippedContentUrl, final Throwable throwable) {
        super(message, contentUnitId, zippedContentUrl);

        this.throwable = throwable;
    }

    @Override
    public void printStackTrace() {
        // Each print overload calls the wrapped throwable directly, so printing requires it to be
        // non-null.
        throwable.printStackTrace();
    }

    @Override
    public void printStackTrace(final PrintStream s) {
        throwable.printStackTrace(s);
    }

    @Override
    public void printStackTrace(final PrintWriter s) {
        throwable.printStackTrace(s);
    }

    @NonNull
    @Override
    public String getMessage() {
        // Builds on the base text, which already ends with the id and URL, and adds the wrapped
        // throwable's string form.
        return super.getMessage() + " :: " +
                "throwable: " + throwable + "; " +
                "contentUnitId: " + contentUnitId + "; " +
                "zippedContentUrl: " + zippedContentUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConsumerKitInitException{" +
                "throwable=" + throwable +
                ", contentUnitId=" + contentUnitId +
                ", zippedContentUrl='" + zippedContentUrl + '\'' +
                '}';
    }
}
