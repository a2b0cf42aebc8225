/*
 * An IOException that carries a numeric failure code and an optional cause exception, and puts
 * both into its message.
 */
package de.dortevo.university.mobile.languageapplication.api.exceptions;

import java.io.IOException;

public class RequestCodedFailedException extends IOException {
    private final int code;
    private final Exception reason;

    public RequestCodedFailedException(final int code, final Exception reason) {
        // For code 404 the message reads "Api Persist asset failed [ 404 ] " followed by the
        // reason's message. A null reason gives "undefined" in place of that message.
        super(
            new StringBuilder("Api Persist asset failed [ ")
                .append(code)
                .append(" ] ")
                .append(reason != null ? reason.getMessage() : "undefined")
                .toString()
        );

        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public Exception getReason() {
        return reason;
    }
}
