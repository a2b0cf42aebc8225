/*
 * Builds an email-change body from the entity's email as newEmail and its password as
 * currentPassword; nulls are sent as the quoted text null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class UpdateEmail implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        RegistrableUser registrableUser = (RegistrableUser)data;

        return "{\"newEmail\":" + JSONObject.quote(String.valueOf(registrableUser.email)) + ",\"currentPassword\":" + JSONObject.quote(String.valueOf(registrableUser.password)) + "}";
    }

}
