/*
 * Fetches the avatar offline bundle for a user with a GET request carrying the user's bearer
 * token, then parses the JSON body. Failures are logged with the method name and rethrown.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.AvatarOfflineBundleParser;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import okhttp3.Request;

import org.json.JSONObject;

public class AvatarOfflineBundleRao extends BaseRao {

    public AvatarOfflineBundleRao() {
        super();
    }

    public AvatarOfflineBundle fetchAvatarOfflineBundle(final String apiEndpointAvatarOfflineBundle, final User user) throws Exception {
        try {
            return doFetchAvatarOfflineBundle(apiEndpointAvatarOfflineBundle, user);
        } catch (Exception e) {
            logException(e, "AvatarOfflineBundleRao::fetchAvatarOfflineBundle");

            throw e;
        }
    }

    private AvatarOfflineBundle doFetchAvatarOfflineBundle(final String apiEndpointAvatarOfflineBundle, final User user) throws Exception {
        // The token is read from user.accessToken without any check. A null user therefore throws
        // inside the public method's try block and is logged there like any other failure.
        String asStringData = getResponseString(getResponse(new Request.Builder()
                .url(apiEndpointAvatarOfflineBundle)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build()));

        JSONObject object = new JSONObject(asStringData);
        return new AvatarOfflineBundleParser().parse(object);
    }
}
