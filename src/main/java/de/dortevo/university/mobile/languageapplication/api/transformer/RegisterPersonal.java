/*
 * Builds a registration body from a RegistrableUser: username and password always appear, userId
 * only when hasUserId() is true and email only when it is non-null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class RegisterPersonal implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        RegistrableUser registrableUser = (RegistrableUser)data;

        // The userId part ends with a comma and the email part starts with one, so every
        // combination stays valid JSON; with neither, the result is
        // {"username":"a","password":"b"}.
        return "{"
                + (registrableUser.hasUserId() ? "\"userId\":" + JSONObject.quote(String.valueOf(registrableUser.userId)) + "," : "")
                + "\"username\":" + JSONObject.quote(String.valueOf(registrableUser.username)) + ","
                + "\"password\":" + JSONObject.quote(String.valueOf(registrableUser.password))
                + (registrableUser.email != null ? ",\"email\":" + JSONObject.quote(String.valueOf(registrableUser.email)) : "")
                + "}";
    }

}
