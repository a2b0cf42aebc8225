/*
 * Handles a POST that sets the signed-in user's current subject. It reads the bearer token and a
 * JSON body with "subjectId", validates the token, and updates or creates the user's preferences.
 * It blocks until the preferences are stored, then posts an event and replies with a JSON summary
 * of the visit. A missing subject id or a token that fails validation gets a 401, other methods
 * get a 400, and any exception gets a 503.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class VisitSubject extends AuthorizationRequired {

    private final UserValidationObservable userValidationObservable;
    private final UserObservable userObservable;

    public VisitSubject(final UserValidationObservable userValidationObservable,
                        final UserObservable userObservable,
                        final ServeShared serveShared) {
        super(serveShared);

        this.userValidationObservable = userValidationObservable;
        this.userObservable = userObservable;
    }

    public VisitSubject(final ServeShared serveShared) {
        this(
                Fi.get(UserValidationObservable.class),
                Fi.get(UserObservable.class),
                serveShared
        );
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();

            NanoHTTPD.Method method = session.getMethod();

            // A request without an Authorization header throws here and ends in the 503 branch;
            // only the "Bearer " prefix is removed from the value.
            String userToken = headers.get("authorization").replace("Bearer ", "");

            Map<String, String> files = new HashMap<>();
            // The body is parsed before the method is checked, so a non-POST request with an
            // unreadable body gets a 503, not a 400.
            session.parseBody(files);

            JSONObject _parent = new JSONObject(files.get("postData"));

            // Stays null when the body has no "subjectId", which leads to the 401 reply below.
            Long subjectId = null;

            if (_parent.has("subjectId")) {
                subjectId = _parent.getLong("subjectId");
            }

            if (method == NanoHTTPD.Method.POST) {
                // Blocks this request thread until validation finishes; only the token is
                // supplied, with null as the first argument.
                UserValidationResult userValidationResult = userValidationObservable
                        .validate(
                                null,
                                userToken
                        ).blockingGet();

                if (subjectId != null && UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;

                    // A user without preferences gets new ones with language "en"; otherwise only
                    // the subject id changes and the language is kept.
                    if (user.preferences == null) {
                        user.preferences = new UserPreferences(user.userId, subjectId, "en");
                    } else {
                        user.preferences.subjectId = subjectId;
                    }

                    // Waits for the store to finish, so the event and the response both follow a
                    // completed write.
                    userObservable
                            .storeUserPreferences(user.preferences)
                            .blockingGet();

                    serveShared.events.onNext(new VisitSubjectEvent(
                                    session.getRemoteIpAddress(),
                                    user,
                                    subjectId
                            ));

                    // Reply built with double-brace anonymous subclasses; the ids are fixed at -1,
                    // the consent flag is always false, and visitedAt is the current time.
                    return serve(new JSONObject() {{
                        put("id", -1);
                        put("languageCode", user.preferences.language);
                        put("consents", new JSONObject() {{
                            put("GDPR_FOR_CRASHLYTICS", false);
                        }});
                        put("visitedSubjects", new JSONArray() {{
                            put(new JSONObject() {{
                                put("id", -1);
                                put("subjectId", user.preferences.subjectId);
                                put("platform", "LANGUAGES");
                                put("visitedAt", new Date());
                            }});
                        }});
                    }});
                }

                // Reached for a POST whose token fails validation or whose body lacks subjectId.
                return serve(NanoHTTPD.Response.Status.UNAUTHORIZED, new SafeJSONObject() {{
                    put("unauthorized_endpoint", "invalid request");
                }});
            }

            return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                put("unsupported_request", "undefined request");
            }});
        } catch (Exception e) {
            // Any exception, including a failed validation or store call, is returned as a 503
            // carrying the exception.
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                put("unexpected_exception", e);
            }});
        }
    }

}
