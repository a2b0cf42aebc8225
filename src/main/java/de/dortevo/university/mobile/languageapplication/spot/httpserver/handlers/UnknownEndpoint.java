/*
 * Fallback handler that answers any request with 404 and a JSON body naming the requested URI. The
 * URI is escaped with JSONObject.quote so the body stays valid JSON.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

public class UnknownEndpoint extends RequestHandler {
    public UnknownEndpoint(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                "application/json", "{\"undefined_endpoint\":" + JSONObject.quote(session.getUri()) + "}");
    }
}
