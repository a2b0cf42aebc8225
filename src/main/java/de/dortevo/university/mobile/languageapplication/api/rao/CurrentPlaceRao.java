/*
 * Posts the screen a user is on, as a content unit id and an address, to the API as JSON with the
 * user's Bearer token; the public post wraps doPost, logs failures under a tag and rethrows.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.transformer.UserCurrentScreenRequest;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserCurrentScreen;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jalvavo.hal.Hal;

/**
 * user current place rao
 */
public class CurrentPlaceRao extends BaseRao {

    public CurrentPlaceRao() {
        super();
    }

    /**
     * post user current screen
     *
     * @param endpoint endpoint
     * @param user     user
     * @param contentUnitId index
     * @param address  title
     * @return success
     * @throws Exception on error
     */
    public boolean post(final String endpoint, final User user, final int contentUnitId, final String address) throws Exception {
        try {
            return doPost(endpoint, user, contentUnitId, address);
        } catch (Exception e) {
            logException(e, "CurrentPlaceRao::post value");
            throw e;
        }
    }

    private boolean doPost(final String endpoint, final User user, final int contentUnitId, final String address) throws Exception {
        // The endpoint is passed through Hal.safe with an index entry set to contentUnitId; the
        // double-brace map is an anonymous HashMap subclass created on each call.
        final Request request = new Request.Builder()
                .url(Hal.safe(endpoint, new HashMap<String, Object>() {{
                    put("index", contentUnitId);
                }}))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(
                        RequestBody.create(
                                new UserCurrentScreenRequest().getJsonString(
                                        new UserCurrentScreen(contentUnitId, address)
                                ),
                                MediaType.parse("application/json; charset=utf-8")
                        )
                )
                .build();

        Response response = getResponse(request);
        // Called only to consume the body and throw on a non-2xx status, so true is returned
        // whenever no exception occurs.
        getResponseString(response);

        return true;
    }
}
