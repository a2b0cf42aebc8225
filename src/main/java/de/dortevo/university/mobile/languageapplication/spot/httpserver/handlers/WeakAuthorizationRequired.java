/*
 * Admits a request when its remote IP has any entry in the shared tokens map, without reading a
 * token header. Admitted requests go to the subclass's doServe; others get 401 with the requested
 * URI in a JSON body. A client is therefore admitted once an identify from its IP has stored a
 * token.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

public abstract class WeakAuthorizationRequired extends RequestHandler {
    public WeakAuthorizationRequired(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        final String ip = session.getRemoteIpAddress();

        // Only the presence of the key is checked; the stored token value is never compared.
        if (serveShared.tokens.containsKey(ip)) {
            return doServe(session);
        } else {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "application/json", "{\"unauthorized_endpoint\":" + JSONObject.quote(session.getUri()) + "}");
        }
    }

    protected abstract NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session);
}
