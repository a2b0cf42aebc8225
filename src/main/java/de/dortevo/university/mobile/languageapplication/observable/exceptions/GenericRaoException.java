/*
 * Unchecked exception that keeps the url and cause as public fields and folds both into its
 * message.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class GenericRaoException extends IllegalStateException {

    public final String url;
    public final Throwable throwable;

    /**
     * Nulls get placeholders: a null url and a null throwable give the message "Generic Rao
     * Exception any not specified".
     */
    public GenericRaoException(final String url, final Throwable throwable) {
        super(new StringBuilder("Generic Rao Exception ")
                .append(url != null ? url : "any")
                .append(" ")
                .append(throwable != null ? throwable.getMessage() : "not specified").toString());

        this.url = url;
        this.throwable = throwable;
    }

}
