/*
 * Answers a GET with the profile of the user behind the bearer token. After validation it reads
 * the user's virtual money balance and, if it can, the raw avatar data, then publishes a
 * FetchProfilesEvent. It builds the JSON reply from the user's preferences, the balance and the
 * avatar representations. Other methods get BAD_REQUEST and an invalid token gets UNAUTHORIZED;
 * any exception that escapes, including one raised while building the reply, gets
 * SERVICE_UNAVAILABLE.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class FetchProfiles extends AuthorizationRequired {
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final UserValidationObservable userValidationObservable;
    private final UserAvatarObservable userAvatarObservable;

    public FetchProfiles(final VirtualMoneyObservable virtualMoneyObservable,
                         final UserValidationObservable userValidationObservable,
                         final UserAvatarObservable userAvatarObservable,
                         final ServeShared serveShared) {
        super(serveShared);

        this.virtualMoneyObservable = virtualMoneyObservable;
        this.userValidationObservable = userValidationObservable;
        this.userAvatarObservable = userAvatarObservable;
    }

    public FetchProfiles(final ServeShared serveShared) {
        this(Fi.get(VirtualMoneyObservable.class),
                Fi.get(UserValidationObservable.class),
                Fi.get(UserAvatarObservable.class),
                serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();

            // Header names are lower case in NanoHTTPD. A missing header makes get return null and
            // replace throw, which the outer catch turns into SERVICE_UNAVAILABLE.
            final String cleanToken = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                final UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, cleanToken).blockingGet();
                if (UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;
                    final VirtualMoney virtualMoney = virtualMoneyObservable
                            .fetchLocalVirtualMoney(user).blockingGet();

                    UserAvatar.Raw tempRaw = null;

                    try {
                        // Avatar data is optional: any exception from this lookup leaves tempRaw
                        // null, and the three representation fields below then fall back to 0.
                        tempRaw = userAvatarObservable.fetchLocalUserAvatarRaw(user).blockingGet();
                    } catch (Exception e) {
                        // ignore
                    }

                    // tempRaw is assigned twice and so cannot be captured by the anonymous
                    // JSONObject classes below, but this final copy can.
                    final UserAvatar.Raw raw = tempRaw;

                    // The event is published before the reply is built, so it is emitted even when
                    // building the reply then throws.
                    serveShared.events.onNext(new FetchProfilesEvent(session.getRemoteIpAddress(), user));
                    // The reply uses anonymous JSONObject and JSONArray subclasses whose
                    // initializer blocks call put. A JSONException from any put propagates to the
                    // outer catch.
                    return serve(new JSONObject() {{
                        put("id", -1);
                        // Without preferences the language falls back to "en".
                        put("languageCode", user.preferences != null ? user.preferences.language : "en");
                        put("balance", virtualMoney.value);
                        put("consents", new JSONObject() {{
                            put("GDPR_FOR_CRASHLYTICS", false);
                        }});
                        put("visitedSubjects", new JSONArray() {{
                            // visitedSubjects holds exactly one entry when preferences exist and
                            // is an empty array otherwise. The entry's visitedAt is the time of
                            // this request.
                            if (user.preferences != null) {
                                put(new JSONObject() {{
                                    put("id", -1);
                                    // A null subjectId is written as JSONObject.NULL so that the
                                    // key is present with a JSON null, since org.json's put with a
                                    // null value removes the key.
                                    put("subjectId", user.preferences.subjectId != null ? user.preferences.subjectId : JSONObject.NULL);
                                    put("visitedAt", new Date());
                                }});
                            }
                        }});
                        put("activatedRepresentationTypes", new JSONObject() {{
                            // Each value is the avatar's stored representation when raw was read,
                            // and 0 otherwise.
                            put("AVATAR", raw != null ? raw.avatarRepresentation : 0L);
                            put("MINI_AVATAR", raw != null ? raw.miniAvatarRepresentation : 0L);
                            put("ROOM", raw != null ? raw.roomRepresentation : 0L);
                        }});
                    }});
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
}
