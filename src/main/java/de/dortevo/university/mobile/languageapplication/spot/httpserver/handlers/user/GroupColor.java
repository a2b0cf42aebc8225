/*
 * Answers an authenticated GET with the color of the batch the user was created in. doServe
 * rejects non-GET requests with 400 and validates the bearer token with UserValidationObservable,
 * answering 401 when validation fails. generateResult then asks UserBatchProcessObservable for the
 * color and turns the value -1 into a 404. A GroupColorEvent is emitted only when a color is
 * found, and any exception ends in 503.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class GroupColor extends AuthorizationRequired {
    private final UserValidationObservable userValidationObservable;

    private final UserBatchProcessObservable userBatchProcessObservable;

    public GroupColor(
            final UserValidationObservable userValidationObservable,
            final UserBatchProcessObservable userBatchProcessObservable,
            final ServeShared serveShared
    ) {
        super(serveShared);
        this.userValidationObservable = userValidationObservable;
        this.userBatchProcessObservable = userBatchProcessObservable;
    }

    /**
     * Pulls both observables from the Fi instance factory.
     */
    public GroupColor(
            final ServeShared serveShared
    ) {
        this(
                Fi.get(UserValidationObservable.class),
                Fi.get(UserBatchProcessObservable.class),
                serveShared
        );
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result;

        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            // "Bearer abc" becomes "abc"; a missing authorization header throws here, so such a
            // request gets 503 rather than 401.
            String token = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                // Blocks the serving thread until validation yields a result.
                UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, token)
                        .blockingGet();

                if (UserValidationResults.isValid(userValidationResult)) {
                    result = generateResult(userValidationResult.user, session);
                } else {
                    result = serve(NanoHTTPD.Response.Status.UNAUTHORIZED, new SafeJSONObject() {{
                        put("unauthorized_endpoint", "invalid user");
                    }});
                }
            } else {
                result = serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                    put("unsupported_request", "undefined request");
                }});
            }

            return result;
        } catch (Exception error) {
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                put("unexpected_exception", error);
            }});
        }
    }

    private NanoHTTPD.Response generateResult(
            final User user,
            final NanoHTTPD.IHTTPSession session
    ) {
        NanoHTTPD.Response result;
        // The value -1 is read as "no batch"; every other value, including 0, is sent to the
        // client unchanged under "color".
        int color = userBatchProcessObservable
                .fetchCreationBatchColorByUserId(user.userId)
                .blockingGet();

        if (color != -1) {
            // Logged only on the found path, so a 404 leaves no event on the stream.
            serveShared.events.onNext(new GroupColorEvent(session.getRemoteIpAddress(), user));

            result = serve(new SafeJSONObject() {{
                put("color", color);
            }});
        } else {
            // Written as raw JSON text through newFixedLengthResponse instead of serve, so the
            // body is exactly {"error":"User group not found"}.
            result = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "application/json", "{\"error\":\"User group not found\"}");
        }

        return result;
    }
}
