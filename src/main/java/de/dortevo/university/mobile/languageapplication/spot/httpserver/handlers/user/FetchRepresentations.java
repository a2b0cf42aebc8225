/*
 * Answers an authenticated GET for one of the user's avatar representations with a JSON
 * description of it. doServe checks the method and validates the bearer token through
 * UserValidationObservable. It then looks up the user's body row for the requested id and the
 * matching bundle body. generateOpenSlots adds the body's slots and generateDressedItems adds the
 * user's dressed items, both read from the bundle DAOs. A FetchRepresentationsEvent goes to the
 * shared event stream once the body rows are found, and any exception thrown along the way, bad
 * input included, ends in a 503 response carrying the error.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodySlotDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleSlotDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.UserValidationResults;
import de.dortevo.university.mobile.languageapplication.observable.user.validation.UserValidationObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class FetchRepresentations extends AuthorizationRequired {
    private final UserAvatarBodyDao userAvatarBodyDao;
    private final UserAvatarItemDressedDao userAvatarItemDressedDao;
    private final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao;
    private final AvatarOfflineBundleBodySlotDao avatarOfflineBundleBodySlotDao;
    private final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao;
    private final AvatarOfflineBundleSlotDao avatarOfflineBundleSlotDao;

    private final UserValidationObservable userValidationObservable;

    /**
     * Takes every collaborator explicitly, so each can be replaced without the Fi factory;
     * serveShared goes to the superclass and supplies the events stream used in doServe.
     */
    public FetchRepresentations(
            final UserAvatarBodyDao userAvatarBodyDao,
            final UserAvatarItemDressedDao userAvatarItemDressedDao,
            final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao,
            final AvatarOfflineBundleBodySlotDao avatarOfflineBundleBodySlotDao,
            final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao,
            final AvatarOfflineBundleSlotDao avatarOfflineBundleSlotDao,
            final UserValidationObservable userValidationObservable,
            final ServeShared serveShared
    ) {
        super(serveShared);
        this.userAvatarBodyDao = userAvatarBodyDao;
        this.userAvatarItemDressedDao = userAvatarItemDressedDao;
        this.avatarOfflineBundleBodyDao = avatarOfflineBundleBodyDao;
        this.avatarOfflineBundleBodySlotDao = avatarOfflineBundleBodySlotDao;
        this.avatarOfflineBundleItemDao = avatarOfflineBundleItemDao;
        this.avatarOfflineBundleSlotDao = avatarOfflineBundleSlotDao;

        this.userValidationObservable = userValidationObservable;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once per DAO and passes each DAO, plus the
     * validation observable, to the full constructor.
     */
    public FetchRepresentations(
            final ServeShared serveShared
    ) {
        this(
                Fi.get(ApplicationDatabase.class).userAvatarBodyDao(),
                Fi.get(ApplicationDatabase.class).userAvatarItemDressedDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodyDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodySlotDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleItemDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleSlotDao(),
                Fi.get(UserValidationObservable.class),
                serveShared
        );
    }

    /**
     * Status mapping: a non-GET request gives 400, an invalid token 401, an id the user does not
     * own 404, and any thrown exception 503; success returns the representation JSON through
     * serve.
     */
    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result;

        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            // Strips the "Bearer " prefix, so "Bearer abc" becomes "abc"; a header without the
            // prefix passes on unchanged, and a missing header throws here and is answered with
            // 503 by the catch.
            String token = headers.get("authorization").replace("Bearer ", "");
            // Parsed before the method check, so a missing or non-numeric id yields 503 from
            // NumberFormatException even for non-GET requests, not 400.
            final long representationId = Long.parseLong(parameters.get.get("id"));

            if (method == NanoHTTPD.Method.GET) {
                // validate gets only the token and no user; blockingGet holds the serving thread
                // until the result arrives.
                UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, token)
                        .blockingGet();

                if (UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;
                    // Keyed by both user and representation, so an id that belongs to another user
                    // is treated like an unknown one and returns 404.
                    final UserAvatarBody userAvatarBody = userAvatarBodyDao.fetchByUserIdAndRepresentationId(user.userId, representationId);
                    if (userAvatarBody == null) {
                        return serve(NanoHTTPD.Response.Status.NOT_FOUND, new SafeJSONObject() {{
                            put("not_found", "representation not found");
                        }});
                    }
                    // If no bundle body has this id, reading its fields below throws and the catch
                    // answers 503.
                    final AvatarOfflineBundleBody avatarOfflineBundleBody = avatarOfflineBundleBodyDao.fetchById(userAvatarBody.bodyId);

                    // Emitted before the JSON is built, so a failure in the slot or item lookups
                    // still leaves the event on the stream while the client gets 503.
                    serveShared.events.onNext(new FetchRepresentationsEvent(session.getRemoteIpAddress(), user));

                    // Shape: { representationId, representationDefinition: { id, assetId,
                    // isActive, name, type, openSlots[] }, dressedItems[] }; a JSONException from
                    // put escapes the anonymous initializers and reaches the general catch.
                    result = serve(new JSONObject() {{
                        put("representationId", representationId);
                        put("representationDefinition", new JSONObject() {{
                            put("id", userAvatarBody.bodyId);
                            put("assetId", avatarOfflineBundleBody.assetId);
                            put("isActive", avatarOfflineBundleBody.active);
                            put("name", avatarOfflineBundleBody.name);
                            put("type", avatarOfflineBundleBody.type);
                            put("openSlots", generateOpenSlots(userAvatarBody.bodyId));
                        }});
                        // Looked up by user id alone, so the list holds every dressed item of the
                        // user, whichever representationId was requested.
                        put("dressedItems", generateDressedItems(user.userId));
                    }});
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

    /**
     * Builds one JSON object per slot link of the body, in the order fetchAllByBodyId returns
     * them; a body with no links gives an empty array.
     */
    private JSONArray generateOpenSlots(final long bodyId) throws JSONException {
        JSONArray result = new JSONArray();
        List<AvatarOfflineBundleBodySlot> items = avatarOfflineBundleBodySlotDao.fetchAllByBodyId(bodyId);

        for (AvatarOfflineBundleBodySlot item : items) {
            // One extra query per link, so a body with n slots costs n + 1 queries; a link whose
            // slot id is unknown throws when its fields are read.
            final AvatarOfflineBundleSlot avatarOfflineBundleSlot = avatarOfflineBundleSlotDao.fetchById(item.slotId);

            result.put(new JSONObject() {{
                put("id", avatarOfflineBundleSlot.id);
                put("assetId", avatarOfflineBundleSlot.assetId);
                put("name", avatarOfflineBundleSlot.name);
                put("viewOrder", avatarOfflineBundleSlot.viewOrder);
            }});
        }

        return result;
    }

    /**
     * Builds one JSON object per dressed item of the user, with the item's slot nested inside it;
     * a user with no dressed items gives an empty array.
     */
    private JSONArray generateDressedItems(final String userId) throws JSONException {
        JSONArray result = new JSONArray();
        List<UserAvatarItemDressed> items = userAvatarItemDressedDao.fetchAllByUserId(userId);

        for (UserAvatarItemDressed item : items) {
            final AvatarOfflineBundleItem avatarOfflineBundleItem = avatarOfflineBundleItemDao.fetchById(item.itemId);
            // Two lookups per entry, first the item and then its slot, so k dressed items take 2k
            // + 1 queries; a missing item or slot throws and the whole request ends in 503.
            final AvatarOfflineBundleSlot avatarOfflineBundleSlot = avatarOfflineBundleSlotDao.fetchById(avatarOfflineBundleItem.slotId);

            result.put(new JSONObject() {{
                put("id", avatarOfflineBundleItem.id);
                // Both asset id keys carry the same item assetId.
                put("assetIdForShop", avatarOfflineBundleItem.assetId);
                put("assetIdForRepresentationDefinition", avatarOfflineBundleItem.assetId);
                put("name", avatarOfflineBundleItem.name);
                put("price", avatarOfflineBundleItem.price);
                put("slot", new JSONObject() {{
                    put("id", avatarOfflineBundleSlot.id);
                    put("assetId", avatarOfflineBundleSlot.assetId);
                    put("name", avatarOfflineBundleSlot.name);
                    put("viewOrder", avatarOfflineBundleSlot.viewOrder);
                }});
            }});
        }

        return result;
    }
}
