/*
 * Liveness check. It answers every request without any token by passing status OK and the text
 * "ping-pong" to the base class's serve helper.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

public class PingPong extends RequestHandler {
    public PingPong(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        return serve(NanoHTTPD.Response.Status.OK, "ping-pong");
    }
}
