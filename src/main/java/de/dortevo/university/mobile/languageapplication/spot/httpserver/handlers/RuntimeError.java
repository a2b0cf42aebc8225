/*
 * Throws a RuntimeException on every request, so each call goes through whatever handles
 * exceptions raised by request handlers.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

public class RuntimeError extends RequestHandler {
    public RuntimeError(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        throw new RuntimeException("runtime exception");
    }
}
