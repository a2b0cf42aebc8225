/*
 * Answers a GET with the avatar items that the token's user has bought. After the token is
 * validated it publishes a FetchPurchasedEvent and builds an "items" array. Each purchase row for
 * the user id is looked up in the offline bundle item table and described by id, asset id, name
 * and price. Other methods get BAD_REQUEST, an invalid token gets UNAUTHORIZED, and any exception,
 * including one raised while the list is built, gets SERVICE_UNAVAILABLE.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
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

public class FetchPurchased extends AuthorizationRequired {
    private final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao;
    private final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao;
    private final UserValidationObservable userValidationObservable;

    public FetchPurchased(final UserAvatarItemPurchasedDao userAvatarItemPurchasedDao,
                          final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao,
                          final UserValidationObservable userValidationObservable,
                          final ServeShared serveShared) {
        super(serveShared);

        this.userAvatarItemPurchasedDao = userAvatarItemPurchasedDao;
        this.avatarOfflineBundleItemDao = avatarOfflineBundleItemDao;
        this.userValidationObservable = userValidationObservable;
    }

    public FetchPurchased(final ServeShared serveShared) {
        // ApplicationDatabase supplies both DAOs, and the validation observable comes from the
        // same Fi.get lookup by class.
        this(Fi.get(ApplicationDatabase.class).userAvatarItemPurchasedDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleItemDao(),
                Fi.get(UserValidationObservable.class),
                serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();

            // Same header handling as the other handlers: the key is lower case, and a missing
            // header throws into the catch, giving SERVICE_UNAVAILABLE.
            final String cleanToken = headers.get("authorization").replace("Bearer ", "");

            if (method == NanoHTTPD.Method.GET) {
                final UserValidationResult userValidationResult = userValidationObservable
                        .validate(null, cleanToken).blockingGet();
                if (UserValidationResults.isValid(userValidationResult)) {
                    final User user = userValidationResult.user;

                    // The event goes out before generatePurchasedItems runs, so a failure while
                    // reading the items still leaves the event published.
                    serveShared.events.onNext(new FetchPurchasedEvent(session.getRemoteIpAddress(), user));
                    return serve(new JSONObject() {{
                        // generatePurchasedItems runs inside the anonymous object's initializer,
                        // so its DAO reads happen on this request thread and its JSONException
                        // reaches the outer catch.
                        put("items", generatePurchasedItems(user.userId));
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

    /**
     * Makes one item per purchase row, in the order the DAO returns them, with one fetchById query
     * per row. No purchases give an empty array, and an item bought twice appears twice.
     */
    private JSONArray generatePurchasedItems(final String userId) throws JSONException {
        final JSONArray items = new JSONArray();

        final List<UserAvatarItemPurchased> userAvatarItemsPurchased =
                userAvatarItemPurchasedDao.fetchAllByUserId(userId);

        for (UserAvatarItemPurchased userAvatarItemPurchased : userAvatarItemsPurchased) {
            final AvatarOfflineBundleItem avatarOfflineBundleItem =
                    avatarOfflineBundleItemDao.fetchById(userAvatarItemPurchased.itemId);

            items.put(new JSONObject() {{
                put("id", avatarOfflineBundleItem.id);
                put("assetIdForShop", avatarOfflineBundleItem.assetId);
                // Both asset keys take the same assetId, so a client sees identical values under
                // the shop and representation-definition names.
                put("assetIdForRepresentationDefinition", avatarOfflineBundleItem.assetId);
                put("name", avatarOfflineBundleItem.name);
                put("price", avatarOfflineBundleItem.price);
            }});
        }

        return items;
    }
}
