/*
 * Creates a generated anonymous user on POST and returns its id, name, type and both tokens as
 * JSON; every other method gets BAD_REQUEST naming the method.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

/**
 * Anonymous sign up handler
 */
public class AnonymousSignUp extends AuthorizationRequired {
    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public AnonymousSignUp(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        if (session.getMethod().equals(NanoHTTPD.Method.POST)) {
            // Users.generatedAnonymous is called once per POST; nothing here reuses an earlier
            // user.
            final User user = Users.generatedAnonymous();

            // The event carries only the client IP; the generated user is not attached to it.
            serveShared.events.onNext(new AnonymousSignUpEvent(session.getRemoteIpAddress()));

            return serve(new SafeJSONObject() {{
                put("userId", user.userId);
                put("username", user.username);
                put("userType", user.userType);
                put("accessToken", user.accessToken);
                put("refreshToken", user.refreshToken);
            }});
        }
        // Reached for any method other than POST; a GET, for example, gets a body mapping
        // unsupported_method to GET.
        return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
            put("unsupported_method", session.getMethod().name());
        }});
    }
}
