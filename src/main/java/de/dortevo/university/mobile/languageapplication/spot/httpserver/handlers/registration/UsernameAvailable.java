/*
 * Placeholder endpoint that overrides serve directly on RequestHandler. Every request gets a 501
 * JSON reply naming the requested URI, whatever its method, headers or body.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.registration;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

public class UsernameAvailable
        extends RequestHandler {
    public UsernameAvailable(
            final ServeShared serveShared
    ) {
        super(serveShared);
    }

    public NanoHTTPD.Response serve(
            final NanoHTTPD.IHTTPSession session
    ) {
        // The body is built by string concatenation, so the URI goes into the JSON text as
        // received.
        return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.NOT_IMPLEMENTED,
                "application/json",
                "{\"not_implemented_endpoint\":\"" + session.getUri() + "\"}");
    }
}
