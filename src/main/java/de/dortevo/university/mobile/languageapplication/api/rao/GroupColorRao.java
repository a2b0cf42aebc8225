/*
 * Requests a user's group color from an authorised endpoint and returns it as an int read from the
 * JSON field color; failures are logged and rethrown.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class GroupColorRao extends BaseRao {
    public int fetchByUserId(
            final String apiEndpointGroupColor,
            final User user
    ) throws Exception {
        try {
            return doFetchByUserId(
                    apiEndpointGroupColor,
                    user
            );
        } catch (Exception e) {
            logException(e, "GroupColorRao::fetchByUserId");
            throw e;
        }
    }

    /* private */

    private int doFetchByUserId(
            final String apiEndpointGroupColor,
            final User user
    ) throws Exception {
        // Authenticates with the user's access token as a bearer token, so a null user fails here
        // before any request is sent.
        Request request = new Request.Builder()
                .url(
                        apiEndpointGroupColor
                )
                .addHeader(
                        "Authorization",
                        "Bearer " + user.accessToken
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        JSONObject jsonObject = new JSONObject(responseString);
        // getInt throws if color is missing or not numeric, and the public wrapper logs and
        // rethrows that exception.
        return jsonObject.getInt("color");
    }
}
