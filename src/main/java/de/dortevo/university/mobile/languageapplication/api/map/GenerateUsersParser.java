/*
 * Builds a UserBatch from a user-generation response. It holds a User with the returned id and
 * name, the fixed status "SIGNED_UP" and the other fields null, paired with the
 * "authenticationKey"; all three JSON fields are required.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateUsersParser implements Parseable<UserBatch> {
    @Override
    public UserBatch parse(final JSONObject result) throws JSONException {
        return new UserBatch(new User(
                result.getString("userId"),
                result.getString("username"),
                null,
                "SIGNED_UP",
                null,
                null
        ), result.getString("authenticationKey"));
    }
}
