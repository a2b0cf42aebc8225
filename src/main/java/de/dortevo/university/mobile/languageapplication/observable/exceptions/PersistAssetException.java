/*
 * Unchecked exception that keeps the failing url and cause as public fields and combines both in
 * its message.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class PersistAssetException extends IllegalStateException {

    public final String url;
    public final Throwable throwable;

    /**
     * Only the throwable gets a placeholder, while StringBuilder appends a null url as the text
     * "null".
     */
    public PersistAssetException(final String url, final Throwable throwable) {
        super(new StringBuilder("Persist asset failed for url: ")
                .append(url)
                .append("; reason: ")
                .append(throwable != null ? throwable.getMessage() : "undefined").toString());

        this.url = url;
        this.throwable = throwable;
    }

}
