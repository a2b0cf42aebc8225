/*
 * Reads the status of the last entry in data.findUser and returns it with the user id passed to
 * the constructor.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDeleteStatusParser implements Parseable<UserDeleteStatus> {
    private final String userId;

    public UserDeleteStatusParser(final String userId) {
        this.userId = userId;
    }

    @Override
    public UserDeleteStatus parse(final JSONObject jsonObject) throws JSONException {
        String status = "UNDEFINED";
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray findUser = data.getJSONArray("findUser");
            // Takes the final element, so three entries give index 2. An empty array asks for
            // index -1, which throws and leaves status UNDEFINED.
            JSONObject user = findUser.getJSONObject(findUser.length() - 1);
            status = user.getString("status");
        } catch (JSONException e) {
            // ignore
        }
        return new UserDeleteStatus(
                userId,
                status
        );
    }
}
