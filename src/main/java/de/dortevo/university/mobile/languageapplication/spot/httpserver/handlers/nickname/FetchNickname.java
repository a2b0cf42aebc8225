/*
 * Answers a GET with the nickname of the user identified by the bearer token. The token is taken
 * from the authorization header and checked by UserValidationObservable, and the nickname comes
 * from NicknameObservable's local store. Both calls block until they return. Each outcome maps to
 * a JSON body: 200 with userId and nickname, 503 when the nickname is null or any exception
 * occurs, 401 for an invalid user, and 400 for methods other than GET. An event is published only
 * on the success path.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.nickname;

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class FetchNickname
        extends AuthorizationRequired {
    private final UserValidationObservable userValidationObservable;
    private final NicknameObservable nicknameObservable;

    public FetchNickname(
            final ServeShared serveShared,
            final UserValidationObservable userValidationObservable,
            final NicknameObservable nicknameObservable
    ) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
        this.nicknameObservable = nicknameObservable;
    }

    /**
     * Convenience constructor that pulls both observables from the Fi instance factory. The first
     * constructor lets callers pass their own.
     */
    public FetchNickname(
            final ServeShared serveShared
    ) {
        this(
                serveShared,
                Fi.get(UserValidationObservable.class),
                Fi.get(NicknameObservable.class)
        );
    }

    protected NanoHTTPD.Response doServe(
            final NanoHTTPD.IHTTPSession session
    ) {
        try {
            final Map<String, String> headers = session.getHeaders();
            final NanoHTTPD.Method method = session.getMethod();

            // NanoHTTPD stores header names in lower case, which is why the key is
            // "authorization". "Bearer abc" becomes "abc". A missing header makes get return null,
            // and replace then throws. The catch below turns that into a 503.
            final String token = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                // The token is the only input given to validation. blockingGet holds the request
                // thread until the result arrives.
                final UserValidationResult result = userValidationObservable
                        .validate(null, token)
                        .blockingGet();

                if (UserValidationResults.isValid(result)) {
                    User user = result.user;

                    final Nickname nickname = nicknameObservable.fetchLocal(user).blockingGet();

                    // A stored record whose nickname field is null is reported as 503 "nickname
                    // not found", not as 404.
                    if (nickname.nickname != null) {
                        // The event is published only once a nickname is known to exist, so failed
                        // lookups leave no trace on the event stream.
                        serveShared
                                .events
                                .onNext(new FetchNicknameEvent(
                                        session.getRemoteIpAddress()
                                ));

                        return serve(NanoHTTPD.Response.Status.OK, new SafeJSONObject() {{
                            put("userId", user.userId);
                            put("nickname", nickname.nickname);
                        }});
                    } else {
                        return serve(
                                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                                new SafeJSONObject() {{
                                    put("unexpected_exception", "nickname not found");
                                }});
                    }
                } else {
                    return serve(
                            NanoHTTPD.Response.Status.UNAUTHORIZED,
                            new SafeJSONObject() {{
                                put("unauthorized_endpoint", "invalid user");
                            }});
                }
            } else {
                // The token is read before this method check, so a non-GET request with no
                // authorization header gets a 503 from the catch, not this 400.
                return serve(
                        NanoHTTPD.Response.Status.BAD_REQUEST,
                        new SafeJSONObject() {{
                            put("unsupported_request", "undefined request");
                        }});
            }
        } catch (Exception e) {
            // Every exception, including validation or lookup errors raised by blockingGet, gets
            // the same 503. The exception object itself is put into the JSON body.
            return serve(
                    NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                    new SafeJSONObject() {{
                        put("unexpected_exception", e);
                    }});
        }
    }
}
