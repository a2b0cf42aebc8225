/*
 * Extracts the status at data.removalRequest.status for the user id supplied to the constructor.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDeleteRequestParser implements Parseable<UserDeleteStatus> {
    /**
     * Supplied by the caller, not parsed.
     */
    private final String userId;

    public UserDeleteRequestParser(final String userId) {
        this.userId = userId;
    }

    @Override
    public UserDeleteStatus parse(final JSONObject jsonObject) throws JSONException {
        // A missing level anywhere in data.removalRequest.status leaves this UNDEFINED, because
        // the lookup errors are swallowed.
        String status = "UNDEFINED";
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject removalRequest = data.getJSONObject("removalRequest");
            status = removalRequest.getString("status");
        } catch (JSONException e) {
            // ignore
        }
        return new UserDeleteStatus(
                userId,
                status
        );
    }
}
