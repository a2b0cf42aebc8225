/*
 * Carries an HTTP status and response body as an IOException, so I/O error paths catch it; the
 * message embeds both, and getResponseJson parses the kept body on demand.
 */
package de.dortevo.university.mobile.languageapplication.api.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * IOException for a non-2xx response, carrying the HTTP code and the response body.
 */
public class RequestFailedException extends IOException {
    private final int code;
    private final String responseString;

    public RequestFailedException(final int code, final String responseString) {
        // Example: code 404 with a null body gives the message "Api request failed [ 404 ]
        // undefined".
        super(
            new StringBuilder("Api request failed [ ")
                .append(code)
                .append(" ] ")
                .append(responseString != null ? responseString : "undefined")
                .toString()
        );

        this.code = code;
        this.responseString = responseString;
    }

    public int getCode() {
        return code;
    }

    public String getResponseString() {
        return responseString;
    }

    /**
     * Parses anew on each call and throws JSONException when the body is not a JSON object.
     */
    public JSONObject getResponseJson() throws JSONException {
        return new JSONObject(responseString);
    }
}
