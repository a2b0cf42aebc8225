/*
 * Builds a body whose token field is filled from the entity's userId and whose password field
 * comes from its password; nulls are sent as the quoted text null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class SetPassword implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        RegistrableUser registrableUser = (RegistrableUser)data;

        return "{\"token\":" + JSONObject.quote(String.valueOf(registrableUser.userId)) + ",\"password\":" + JSONObject.quote(String.valueOf(registrableUser.password)) + "}";
    }

}
