/*
 * Returns a fixed GraphQL-style body whose mutation, removalCancellation, asks for userId and
 * status; no field of the entity enters the text.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

public class CancelDeleteUserRequest implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        // The cast still requires a User, so any other DataEntity throws ClassCastException.
        User user = (User)data;

        String json_query = "{\n" +
            "  \"query\": \"mutation {\n    removalCancellation {\n      userId, status\n    }\n  }\",\n" +
            "  \"variables\": null\n" +
            "}";

        return json_query ;
    }

}
