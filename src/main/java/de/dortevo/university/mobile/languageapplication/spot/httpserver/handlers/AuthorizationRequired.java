/*
 * Gates requests on a per-client token: serve looks up the session's remote IP in the shared
 * tokens map and compares the stored value with the request's "token" header. Matching requests go
 * to the subclass's doServe. All others get 401 with a JSON body naming the requested URI. Tokens
 * are put into that map elsewhere, for example by the identify handler, so a client must obtain
 * one from the same IP first.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import org.json.JSONObject;

public abstract class AuthorizationRequired extends RequestHandler {
    public AuthorizationRequired(final ServeShared serveShared) {
        super(serveShared);
    }

    protected boolean isAuthorized(final NanoHTTPD.IHTTPSession session) {
        final String ip = session.getRemoteIpAddress();

        String token;

        final Map<String, String> headers = session.getHeaders();
        if (headers.containsKey("token")) {
            token = headers.get("token");
        } else {
            token = null;
        }

        // A missing header gives null and fails at once. Any exception from the map lookup counts
        // as not authorized instead of failing the request.
        try {
            return token != null &&
                    serveShared.tokens.containsKey(ip) &&
                    serveShared.tokens.get(ip).equals(token);
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        if (isAuthorized(session)) {
            return doServe(session);
        } else {
            // JSONObject.quote escapes the URI so the body stays valid JSON whatever characters
            // the path holds.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "application/json", "{\"unauthorized_endpoint\":" + JSONObject.quote(session.getUri()) + "}");
        }
    }

    protected abstract NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session);
}
