/*
 * Reads a user's avatar state and changes it through authenticated requests, each carrying the
 * user's bearer token. fetchUserAvatar first loads the profile to find the activated AVATAR,
 * MINI_AVATAR and ROOM representation ids. For each non-zero id it fetches that representation's
 * definition id, its dressed items and its purchased items, then merges the item ids from all
 * three into two duplicate-free lists for UserAvatar.Raw. purchase, wear and undress each send one
 * bodiless request built from an endpoint template and the representation and item ids, and every
 * public method logs and rethrows failures.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;

public class UserAvatarRao extends BaseRao {
    /**
     * Issues one profile request plus two per activated representation, so between one and seven
     * requests in all; if any one fails, the call aborts with no partial result.
     */
    public UserAvatar.Raw fetchUserAvatar(
            final String apiEndpointProfiles, final String apiEndpointAvatarRepresentation, final String apiEndpointAvatarPurchased, final User user
    ) throws Exception {
        try {
            return doFetchUserAvatar(
                    apiEndpointProfiles, apiEndpointAvatarRepresentation, apiEndpointAvatarPurchased, user
            );
        } catch (Exception e) {
            logException(e, "UserAvatarRao::fetchUserAvatar");

            throw e;
        }
    }

    private UserAvatar.Raw doFetchUserAvatar(
            final String apiEndpointProfiles, final String apiEndpointAvatarRepresentation, final String apiEndpointAvatarPurchased, final User user
    ) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointProfiles)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);
        JSONObject representationTypes = root.getJSONObject("activatedRepresentationTypes");

        // optLong yields 0 for an absent type, and 0 is what the blocks below treat as not
        // activated, which leaves the matching definition id at 0 in the result.
        long avatarId = representationTypes.optLong("AVATAR", 0);
        long miniAvatarId = representationTypes.optLong("MINI_AVATAR", 0);
        long roomId = representationTypes.optLong("ROOM", 0);

        List<Long> dressed = new ArrayList<>();
        List<Long> components = new ArrayList<>();
        Representation representation;

        // These hold definition ids read from representationDefinition. They are distinct from the
        // representation ids avatarId, miniAvatarId and roomId, which are also returned.
        long outfitId = 0, smallIconId = 0, iconId = 0;

        // The map gives Hal.safe the representation id under the key id along with the endpoint
        // template. The three blocks differ only in which id they use and which definition field
        // they fill.
        if (avatarId != 0) {
            representation = fetchAvatarRepresentation(
                    Hal.safe(apiEndpointAvatarRepresentation, new HashMap<String, Object>() {{
                        put("id", avatarId);
                    }}), user
            );

            outfitId = representation.id;

            // Merging runs in avatar, mini-avatar, room order and keeps the first occurrence:
            // avatar dressed [5, 7] followed by room dressed [7, 9] gives [5, 7, 9].
            addUnique(representation.dressed, dressed);
            // Purchased items are looked up by passing the representation id under the key body,
            // then collected into components with the same de-duplication.
            addUnique(
                    fetchAvatarPurchasedItems(
                            Hal.safe(apiEndpointAvatarPurchased, new HashMap<String, Object>() {{
                                put("body", avatarId);
                            }}), user
                    ), components
            );
        }

        if (miniAvatarId != 0) {
            representation = fetchAvatarRepresentation(
                    Hal.safe(apiEndpointAvatarRepresentation, new HashMap<String, Object>() {{
                        put("id", miniAvatarId);
                    }}), user
            );

            smallIconId = representation.id;

            addUnique(representation.dressed, dressed);
            addUnique(
                    fetchAvatarPurchasedItems(
                            Hal.safe(apiEndpointAvatarPurchased, new HashMap<String, Object>() {{
                                put("body", miniAvatarId);
                            }}), user
                    ), components
            );
        }

        if (roomId != 0) {
            representation = fetchAvatarRepresentation(
                    Hal.safe(apiEndpointAvatarRepresentation, new HashMap<String, Object>() {{
                        put("id", roomId);
                    }}), user
            );

            iconId = representation.id;

            addUnique(representation.dressed, dressed);
            addUnique(
                    fetchAvatarPurchasedItems(
                            Hal.safe(apiEndpointAvatarPurchased, new HashMap<String, Object>() {{
                                put("body", roomId);
                            }}), user
                    ), components
            );
        }

        return new UserAvatar.Raw(outfitId, smallIconId, iconId, avatarId, miniAvatarId, roomId, dressed, components);
    }

    /**
     * Requires a dressedItems array and a representationDefinition object with an id; if either is
     * missing, JSONException is thrown. An empty dressedItems array gives an empty list.
     */
    private Representation fetchAvatarRepresentation(final String apiEndpointAvatarRepresentation, final User user) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointAvatarRepresentation)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);
        List<Long> dressed = new ArrayList<>();

        JSONArray children = root.getJSONArray("dressedItems");

        for (int i = 0, l = children.length(); i < l; i++) {
            JSONObject child = children.getJSONObject(i);

            dressed.add(child.getLong("id"));
        }

        return new Representation(
                root.getJSONObject("representationDefinition").getLong("id"),
                dressed
        );
    }

    /**
     * Collects the id of every entry in the items array in response order; duplicates within one
     * reply are kept here and are only dropped when addUnique merges them.
     */
    private List<Long> fetchAvatarPurchasedItems(final String apiEndpointAvatarPurchased, final User user) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointAvatarPurchased)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);
        List<Long> items = new ArrayList<>();

        JSONArray children = root.getJSONArray("items");

        for (int i = 0, l = children.length(); i < l; i++) {
            JSONObject child = children.getJSONObject(i);

            items.add(child.getLong("id"));
        }

        return items;
    }

    /**
     * Returns true whenever no exception occurs; a failure surfaces only as the logged and
     * rethrown exception, never as false.
     */
    public boolean purchase(final String apiEndpointAvatarPurchase, final User user, final long representation, final long itemId) throws Exception {
        try {
            return doPurchase(apiEndpointAvatarPurchase, user, representation, itemId);
        } catch (Exception e) {
            logException(e, "UserAvatarRao::purchase");

            throw e;
        }
    }

    /**
     * Sends a POST with an empty body and no media type, since OkHttp needs a body object for
     * POST; the template receives the representation under body and the item under item.
     */
    private boolean doPurchase(final String apiEndpointAvatarPurchase, final User user, final long representation, final long itemId) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(
                                Hal.safe(
                                        apiEndpointAvatarPurchase,
                                        new HashMap<String, Object>() {{
                                            put("body", representation);
                                            put("item", itemId);
                                        }}
                                )
                        )
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .post(
                                RequestBody.create(null, new byte[0])
                        )
                        .build()
        );

        // The returned string is not used; the call stays so that any exception getResponseString
        // raises still reaches the caller.
        getResponseString(response);

        return true;
    }

    public boolean wear(final String apiEndpointAvatarWear, final User user, final long representation, final long itemId) throws Exception {
        try {
            return doWear(apiEndpointAvatarWear, user, representation, itemId);
        } catch (Exception e) {
            logException(e, "UserAvatarRao::wear");

            throw e;
        }
    }

    /**
     * Uses the same request shape as purchase, but sends it as a PUT to the wear template.
     */
    private boolean doWear(final String apiEndpointAvatarWear, final User user, final long representation, final long itemId) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(
                                Hal.safe(
                                        apiEndpointAvatarWear,
                                        new HashMap<String, Object>() {{
                                            put("body", representation);
                                            put("item", itemId);
                                        }}
                                )
                        )
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .put(
                                RequestBody.create(null, new byte[0])
                        )
                        .build()
        );

        getResponseString(response);

        return true;
    }

    public boolean undress(final String apiEndpointAvatarUndress, final User user, final long representation, final long itemId) throws Exception {
        try {
            return doUndress(apiEndpointAvatarUndress, user, representation, itemId);
        } catch (Exception e) {
            logException(e, "UserAvatarRao::undress");

            throw e;
        }
    }

    /**
     * Matches doWear apart from the endpoint template, so only the endpoint passed in decides that
     * the item is taken off.
     */
    private boolean doUndress(final String apiEndpointAvatarUndress, final User user, final long representation, final long itemId) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(
                                Hal.safe(
                                        apiEndpointAvatarUndress,
                                        new HashMap<String, Object>() {{
                                            put("body", representation);
                                            put("item", itemId);
                                        }}
                                )
                        )
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .put(
                                RequestBody.create(null, new byte[0])
                        )
                        .build()
        );

        getResponseString(response);

        return true;
    }

    /**
     * Appends each source id that destination lacks and keeps destination's existing order;
     * contains scans the whole list, so cost grows with the product of both sizes.
     */
    private void addUnique(final List<Long> source, final List<Long> destination) {
        for (Long item : source) {
            if (!destination.contains(item)) {
                destination.add(item);
            }
        }
    }

    /**
     * Pairs the definition id of one representation with the ids of the items dressed on it, as
     * read by fetchAvatarRepresentation.
     */
    private static class Representation {
        public final long id;
        public final List<Long> dressed;

        public Representation(final long id, final List<Long> dressed) {
            this.id = id;
            this.dressed = dressed;
        }
    }
}
