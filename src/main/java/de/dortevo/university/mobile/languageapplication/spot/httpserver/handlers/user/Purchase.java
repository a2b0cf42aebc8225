/*
 * Handles a POST that buys one avatar item for the authenticated user. doServe reads the body and
 * item ids and emits a Requested PurchaseEvent. It then checks the method and token, confirms the
 * item exists and is not already owned, and passes the purchase to
 * UserAvatarInteractionObservable. Each branch that reaches a response without throwing also emits
 * one Accepted or Rejected event with the same ids. PurchaseStatus supplies the custom 422 status
 * used for an item that is already owned.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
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

public class Purchase extends AuthorizationRequired {
    private final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao;
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;

    private final UserAvatarInteractionObservable userAvatarInteractionObservable;
    private final UserValidationObservable userValidationObservable;

    public Purchase(
            final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao,
            final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao,
            final UserAvatarInteractionObservable userAvatarInteractionObservable,
            final UserValidationObservable userValidationObservable,
            final ServeShared serveShared
    ) {
        super(serveShared);
        this.avatarOfflineBundleItemDao = avatarOfflineBundleItemDao;
        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
        this.userAvatarInteractionObservable = userAvatarInteractionObservable;
        this.userValidationObservable = userValidationObservable;
    }

    /**
     * Takes both DAOs from the database and both observables from Fi.
     */
    public Purchase(
            final ServeShared serveShared
    ) {
        this(
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleItemDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao(),
                Fi.get(UserAvatarInteractionObservable.class),
                Fi.get(UserValidationObservable.class),
                serveShared
        );
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result;

        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            // A missing authorization header throws here, before any event is emitted, and the
            // catch answers 503.
            String token = headers.get("authorization").replace("Bearer ", "");
            // Both ids must parse as longs, and a missing or non-numeric body or item parameter
            // yields 503 with no event at all; the body id only labels events and the 403 path and
            // plays no part in any lookup.
            final long representationId = Long.parseLong(parameters.get.get("body"));
            final long itemId = Long.parseLong(parameters.get.get("item"));

            // Sent before any check, so every request with parsable ids, valid or not, first logs
            // Requested.
            serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Requested));

            if (method == NanoHTTPD.Method.POST && token != null) {
                UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, token)
                        .blockingGet();

                if (UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;
                    // An unknown item id returns null here and leads to the 404 branch below.
                    final AvatarOfflineBundleItem avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(itemId);

                    if (avatarOfflineBundleItem != null) {
                        // Ownership is checked before buying, so a second purchase of the same
                        // item is answered 422 without calling purchaseOffline.
                        if (userAvatarItemPurchasedDao.fetchByUserIdAndItemId(user.userId, itemId) == null) {
                            // The result's success alone decides between Accepted and Rejected.
                            boolean status = userAvatarInteractionObservable
                                    .purchaseOffline(user, itemId)
                                    .blockingGet()
                                    .success;

                            if (status) {
                                serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Accepted));

                                result = serve(NanoHTTPD.Response.Status.OK);
                            } else {
                                serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Rejected));

                                result = serve(NanoHTTPD.Response.Status.FORBIDDEN, new JSONObject() {{
                                    put("timestamp", new Date());
                                    put("error", "Forbidden");
                                    put("message", "Forbidden");
                                    // The path is rebuilt from the ids; for body 3 and item 7 it
                                    // reads /user/api/v2/representations/3/items/7/purchase.
                                    put("path", "/user/api/v2/representations/" + representationId + "/items/" + itemId + "/purchase");
                                }});
                            }
                        } else {
                            serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Rejected));

                            // Uses the custom 422 status from PurchaseStatus.
                            result = serve(PurchaseStatus.ALREADY_PURCHASED, new JSONObject() {{
                                put("timestamp", new Date());
                                put("exception", "ValidationException");
                                put("message", "Item is already purchased");
                            }});
                        }
                    } else {
                        serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Rejected));

                        result = serve(NanoHTTPD.Response.Status.NOT_FOUND, new JSONObject() {{
                            put("timestamp", new Date());
                            put("exception", "EntityNotFoundException");
                            // The message embeds the requested item id.
                            put("message", "Unable to find com.dortevo.university.user.model.Item with id " + itemId);
                        }});
                    }
                } else {
                    serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Rejected));

                    result = serve(NanoHTTPD.Response.Status.UNAUTHORIZED, new SafeJSONObject() {{
                        put("unauthorized_endpoint", "invalid user");
                    }});
                }
            } else {
                // Any method other than POST ends here with 400, after Requested was already
                // logged.
                serveShared.events.onNext(new PurchaseEvent(session.getRemoteIpAddress(), itemId, representationId, PurchaseEvent.Status.Rejected));

                result = serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                    put("unsupported_request", "undefined request");
                }});
            }

            return result;
        } catch (Exception error) {
            // An exception thrown after the Requested event, for example by validation or the
            // purchase call, leaves it without a matching Accepted or Rejected event.
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                put("unexpected_exception", error);
            }});
        }
    }

    /**
     * Custom HTTP status for NanoHTTPD; ALREADY_PURCHASED is its only constant.
     */
    public enum PurchaseStatus implements NanoHTTPD.Response.IStatus {
        ALREADY_PURCHASED(422, "Item is already purchased");

        private final int requestStatus;
        private final String description;

        PurchaseStatus(int requestStatus, String description) {
            this.requestStatus = requestStatus;
            this.description = description;
        }

        @Override
        public String getDescription() {
            // Returns the code and text together, "422 Item is already purchased", the same form
            // NanoHTTPD's built-in Status values use.
            return "" + this.requestStatus + " " + this.description;
        }

        @Override
        public int getRequestStatus() {
            return this.requestStatus;
        }
    }
}
