/*
 * Handles a POST in which a client reports the screen it has open. It takes the bearer token from
 * the authorization header, checks it with UserValidationObservable, parses the body into a
 * UserCurrentScreen and publishes a CurrentPlaceEvent on serveShared.events, answering with the
 * status alone. An invalid user gets UNAUTHORIZED and any other method gets BAD_REQUEST. Any
 * exception thrown along the way is turned into SERVICE_UNAVAILABLE by the single catch in
 * doServe.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserCurrentScreen;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class CurrentPlace extends AuthorizationRequired {
    private final UserValidationObservable userValidationObservable;

    public CurrentPlace(final UserValidationObservable userValidationObservable, final ServeShared serveShared) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
    }

    public CurrentPlace(final ServeShared serveShared) {
        this(Fi.get(UserValidationObservable.class), serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();

            // NanoHTTPD stores header names in lower case, hence this key. A request without the
            // header makes get return null, so replace throws into the catch and the client gets
            // SERVICE_UNAVAILABLE rather than UNAUTHORIZED.
            final String cleanToken = headers.get("authorization").replace("Bearer ", "");

            Map<String, String> files = new HashMap<>();
            // parseBody runs before the method check, so every request has its body read. For a
            // raw POST body NanoHTTPD puts the text under the "postData" key that is read below.
            session.parseBody(files);

            if (method == NanoHTTPD.Method.POST) {
                final UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, cleanToken).blockingGet();
                if (UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;

                    // A missing body becomes an empty string, which the mapper turns into the
                    // fallback screen instead of failing the request.
                    final String postData = files.getOrDefault("postData", "");
                    final UserCurrentScreen userCurrentScreen =
                            mapJsonToUserCurrentScreen(postData);

                    serveShared.events.onNext(new CurrentPlaceEvent(session.getRemoteIpAddress(),
                            user,
                            userCurrentScreen.index,
                            userCurrentScreen.title));
                    return serve(NanoHTTPD.Response.Status.OK);
                } else {
                    return serve(NanoHTTPD.Response.Status.UNAUTHORIZED, new SafeJSONObject() {{
                        put("unauthorized_endpoint", "invalid user");
                    }});
                }
            } else {
                return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                    put("unsupported_request", "undefined request");
                }});
            }
        } catch (final Exception e) {
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                put("unexpected_exception", e);
            }});
        }
    }

    /**
     * Reads an integer "index" and a string "title" from a JSON object, so
     * {"index":14,"title":"Level"} gives (14, "Level"). Any failure is swallowed and yields index
     * -1 with an empty title, so the event is still published. Failures include an empty or
     * non-object body, a missing key (get returns null) and a non-numeric index.
     */
    private UserCurrentScreen mapJsonToUserCurrentScreen(final String json) {
        try {
            final JsonElement jsonElement = JsonParser.parseString(json);
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            final int index = jsonObject.get("index").getAsInt();
            final String title = jsonObject.get("title").getAsString();

            return new UserCurrentScreen(index, title);
        } catch (Exception e) {
            return new UserCurrentScreen(-1, "");
        }
    }
}
