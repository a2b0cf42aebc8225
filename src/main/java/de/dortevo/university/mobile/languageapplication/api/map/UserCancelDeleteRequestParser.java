/*
 * Extracts the status at data.removalCancellation.status and pairs it with the user id given at
 * construction.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCancelDeleteRequestParser implements Parseable<UserDeleteStatus> {
    /**
     * This id is not read from the JSON; it is copied into every result.
     */
    private final String userId;

    public UserCancelDeleteRequestParser(final String userId) {
        this.userId = userId;
    }

    @Override
    public UserDeleteStatus parse(final JSONObject jsonObject) throws JSONException {
        // Stays UNDEFINED when any step of the path is missing, because the JSONException is
        // swallowed rather than thrown.
        String status = "UNDEFINED";
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject removalCancellation = data.getJSONObject("removalCancellation");
            status = removalCancellation.getString("status");
        } catch (JSONException e) {
            // ignore
        }
        return new UserDeleteStatus(
                userId,
                status
        );
    }
}
