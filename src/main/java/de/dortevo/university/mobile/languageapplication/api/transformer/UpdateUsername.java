/*
 * Builds a username-change body from the entity's username as newUsername and its password as
 * currentPassword; nulls are sent as the quoted text null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class UpdateUsername implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        RegistrableUser registrableUser = (RegistrableUser)data;

        return "{\"newUsername\":" + JSONObject.quote(String.valueOf(registrableUser.username)) + ",\"currentPassword\":" + JSONObject.quote(String.valueOf(registrableUser.password)) + "}";
    }

}
