/*
 * Builds a GraphQL-style query body that looks up a user's status by the entity's userId.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

public class DeleteUserStatus implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        User user = (User)data;

        // Each escaped quote becomes \" in the JSON, so userId 42 gives findUser(userId: \"42\")
        // inside the query string.
        String json_query = "{\n" +
            "  \"query\": \"{\n    findUser(userId: \\\"" + user.userId + "\\\") {\n      userId, status\n    }\n  }\",\n" +
            "  \"variables\": null\n" +
            "}";

        return json_query ;
    }

}
