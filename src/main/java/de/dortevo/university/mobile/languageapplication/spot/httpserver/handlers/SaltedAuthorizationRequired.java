/*
 * Adds a second shared value to token authorization. After the base token check passes, the
 * request's "salt" header must equal the "salt" entry in the shared extras map. If either value is
 * missing, or the base check fails, the request is refused and gets the base class's 401 response.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public abstract class SaltedAuthorizationRequired extends AuthorizationRequired {
    public SaltedAuthorizationRequired(final ServeShared serveShared) {
        super(serveShared);
    }

    public static final String EXTRA_SALT = "salt";

    @Override
    protected boolean isAuthorized(final NanoHTTPD.IHTTPSession session) {
        if (super.isAuthorized(session)) {
            String salt;

            final Map<String, String> headers = session.getHeaders();
            if (headers.containsKey(EXTRA_SALT)) {
                salt = headers.get(EXTRA_SALT);
            } else {
                salt = null;
            }

            try {
                return salt != null &&
                        serveShared.extras.containsKey(EXTRA_SALT) &&
                        serveShared.extras.get(EXTRA_SALT).equals(salt);
            } catch (final Exception ignore) { }
        }
        return false;
    }
}
