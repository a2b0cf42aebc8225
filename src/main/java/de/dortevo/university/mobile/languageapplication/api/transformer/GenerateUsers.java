/*
 * Builds a body that requests count users for the given organization, with a fixed username length
 * of 10. Both values come from the constructor.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import org.json.JSONObject;

public class GenerateUsers implements Transformable {

    private final int count;
    private final String organization;

    public GenerateUsers(final int count, final String organization) {
        this.count = count;
        this.organization = organization;
    }

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        // Only this cast uses data: a non-User throws ClassCastException.
        User user = (User)data;

        // For example, count 5 and a null organization give
        // {"count":5,"organization":"null","usernameLength":10}.
        return "{\"count\":" + count + ",\"organization\":" + JSONObject.quote(String.valueOf(organization)) + ",\"usernameLength\":10}";
    }

}
