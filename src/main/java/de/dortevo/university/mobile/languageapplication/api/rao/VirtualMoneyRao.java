/*
 * Loads the user's profile with their bearer token and hands the parsed JSON root to
 * VirtualMoneyParser, which produces a VirtualMoney; failures are logged and rethrown.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.VirtualMoneyParser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class VirtualMoneyRao extends BaseRao {
    public VirtualMoney fetchUserVirtualMoney(final String apiEndpointProfiles, final User user) throws Exception {
        try {
            return doFetchUserVirtualMoney(apiEndpointProfiles, user);
        } catch (Exception e) {
            logException(e, "VirtualMoneyRao::fetchUserVirtualMoney");

            throw e;
        }
    }

    private VirtualMoney doFetchUserVirtualMoney(final String apiEndpointProfiles, final User user) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointProfiles)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);

        // The parser receives the user's own id together with the whole profile object, not a
        // sub-object of it.
        return new VirtualMoneyParser(user.userId).parse(root);
    }
}
