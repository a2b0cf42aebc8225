/*
 * Fetches one user's nickname with a GET request that carries the user's access token as a bearer
 * header, and maps the JSON reply to a Nickname. If anything fails, fetch logs it under its own
 * tag and rethrows it.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import okhttp3.Request;

import org.json.JSONObject;

public class NicknameRao extends BaseRao {
    /**
     * The catch only adds a log entry, so callers still receive the original exception.
     */
    public Nickname fetch(final String url, final User user) throws Exception {
        try {
            return doFetch(url, user);
        } catch (Exception e) {
            logException(e, "NicknameRao::fetch");

            throw e;
        }
    }

    private Nickname doFetch(final String url, final User user) throws Exception {
        Request request = new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .build();
        String response = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(response);

        // Both fields are read with getString, so a reply missing userId or nickname throws
        // JSONException and the whole fetch fails.
        return new Nickname(jsonObject.getString("userId"), jsonObject.getString("nickname"));
    }
}
