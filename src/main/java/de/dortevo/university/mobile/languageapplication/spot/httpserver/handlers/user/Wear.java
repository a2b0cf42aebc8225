/*
 * Handles an authenticated HTTP request to put an owned avatar item on the caller's user, and
 * answers with an HTTP status and a JSON body. doServe parses the bearer token and the numeric
 * "body" and "item" query parameters, then publishes a Requested WearEvent on serveShared.events.
 * It then checks the method, the token and the caller's ownership of the item, in that order,
 * before calling wearOffline. Each outcome after parsing adds one Accepted or Rejected WearEvent
 * with the same ip, item and body values, and any thrown exception becomes a SERVICE_UNAVAILABLE
 * reply.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarInteractionObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class Wear extends AuthorizationRequired {

    /**
     * A non-null purchase record for the user and item is the condition for wearing it.
     */
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;
    private final UserAvatarInteractionObservable userAvatarInteractionObservable;
    /**
     * Maps the bearer token to a UserValidationResult holding validity and, if valid, the user.
     */
    private final UserValidationObservable userValidationObservable;

    /**
     * Accepts all collaborators directly, so none of them has to be resolved globally.
     */
    public Wear(
        final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao,
        final UserAvatarInteractionObservable userAvatarInteractionObservable,
        final UserValidationObservable userValidationObservable,
        final ServeShared serveShared
    ) {
        super(serveShared);

        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
        this.userAvatarInteractionObservable = userAvatarInteractionObservable;
        this.userValidationObservable = userValidationObservable;
    }

    /**
     * Resolves the DAO through the ApplicationDatabase and both observables through Fi.get before
     * delegating.
     */
    public Wear(final ServeShared serveShared) {
        this(
            Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao(),
            Fi.get(UserAvatarInteractionObservable.class),
            Fi.get(UserValidationObservable.class),
            serveShared
        );
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();

            // Removes the "Bearer " prefix, so "Bearer xyz" becomes "xyz". A missing authorization
            // header throws here and ends as SERVICE_UNAVAILABLE.
            final String token =
                headers.get("authorization").replace("Bearer ", "");

            // A missing or non-numeric "body" or "item" throws NumberFormatException before any
            // event, which gives SERVICE_UNAVAILABLE. The body value is stored in events as the
            // representation id.
            final long body = Long.parseLong(parameters.get.get("body"));
            final long itemId = Long.parseLong(parameters.get.get("item"));

            // Emitted before validation, so a parsed request always produces Requested and then
            // one Accepted or Rejected event, unless a later step throws.
            serveShared.events.onNext(
                new WearEvent(
                    session.getRemoteIpAddress(),
                    itemId,
                    body,
                    WearEvent.Status.Requested
                )
            );

            // Only PUT proceeds; other methods get a Rejected event and BAD_REQUEST.
            if (method == NanoHTTPD.Method.PUT && token != null) {
                // Blocks until the token validation completes.
                UserValidationResult userValidationResult = userValidationObservable
                    .validate(null, token)
                    .blockingGet();

                // A failed validation ends in UNAUTHORIZED; a passed one provides the user for the
                // ownership lookup.
                if (UserValidationResults.isValid(userValidationResult)) {
                    User user = userValidationResult.user;
                    // Without a purchase record for this user and item, the reply is NOT_FOUND and
                    // the item is not worn.
                    if (userAvatarItemPurchasedDao.fetchByUserIdAndItemId(user.userId, itemId) != null) {
                        // Blocks until wearing completes; a failure here skips the Accepted event
                        // and returns SERVICE_UNAVAILABLE.
                        UserAvatarInteraction userAvatarInteraction =
                            userAvatarInteractionObservable
                                .wearOffline(user, itemId)
                                .blockingGet();

                        serveShared.events.onNext(
                            new WearEvent(
                                session.getRemoteIpAddress(),
                                itemId,
                                body,
                                WearEvent.Status.Accepted
                            )
                        );

                        // A successful wear returns only the OK status, with no JSON body.
                        return serve(NanoHTTPD.Response.Status.OK);
                    } else {
                        serveShared.events.onNext(
                            new WearEvent(
                                session.getRemoteIpAddress(),
                                itemId,
                                body,
                                WearEvent.Status.Rejected
                            )
                        );

                        // Reports the reply time, the exception type and the item id, for example
                        // "with id 12" when item 12 was requested.
                        return serve(
                            NanoHTTPD.Response.Status.NOT_FOUND,
                            new JSONObject() {{
                                put("timestamp", new Date());
                                put("exception", "EntityNotFoundException");
                                put(
                                    "message",
                                    "Unable to find com.dortevo.university.user.model.Item with id " + itemId
                                );
                            }}
                        );
                    }
                } else {
                    serveShared.events.onNext(
                        new WearEvent(
                            session.getRemoteIpAddress(),
                            itemId,
                            body,
                            WearEvent.Status.Rejected
                        )
                    );

                    return serve(
                        NanoHTTPD.Response.Status.UNAUTHORIZED,
                        new SafeJSONObject() {{
                            put(
                                "unauthorized_endpoint",
                                "invalid user"
                            );
                        }}
                    );
                }
            } else {
                serveShared.events.onNext(
                    new WearEvent(
                        session.getRemoteIpAddress(),
                        itemId,
                        body,
                        WearEvent.Status.Rejected
                    )
                );

                return serve(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    new SafeJSONObject() {{
                        put(
                            "unsupported_request",
                            "undefined request"
                        );
                    }}
                );
            }
        } catch (Exception e) {
            // Every failure in the flow ends here, and the exception is put under
            // "unexpected_exception".
            return serve(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                new SafeJSONObject() {{
                    put(
                        "unexpected_exception",
                        e
                    );
                }}
            );
        }
    }

}
