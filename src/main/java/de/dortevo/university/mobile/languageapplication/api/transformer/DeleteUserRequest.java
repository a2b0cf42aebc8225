/*
 * Returns a fixed GraphQL-style body whose mutation, removalRequest, asks for userId and status;
 * no field of the entity enters the text.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

public class DeleteUserRequest implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        // The cast still requires a User; any other DataEntity throws ClassCastException.
        User user = (User)data;

        String json_query = "{\n" +
            "  \"query\": \"mutation {\n    removalRequest {\n      userId, status\n    }\n  }\",\n" +
            "  \"variables\": null\n" +
            "}";

        return json_query ;
    }

}
