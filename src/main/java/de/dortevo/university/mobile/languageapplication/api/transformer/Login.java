/*
 * Builds a login body from a RegistrableUser's username and optional password.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class Login implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        RegistrableUser registrableUser = (RegistrableUser)data;

        // The password, with its trailing comma, is written only when non-null and non-empty, so a
        // user with none gives {"username":"x"}; a null username is sent as "null".
        return "{"
                + (registrableUser.password != null && !registrableUser.password.isEmpty() ? "\"password\":" + JSONObject.quote(registrableUser.password) + "," : "")
                + "\"username\":" + JSONObject.quote(String.valueOf(registrableUser.username))
                + "}";
    }

}
