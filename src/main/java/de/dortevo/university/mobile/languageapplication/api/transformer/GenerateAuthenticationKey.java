/*
 * Serializes a RegistrableUser's password into a JSON object string with one field, for the
 * Transformable contract; for example, the password abc yields {"password":"abc"}.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;

import org.json.JSONObject;

public class GenerateAuthenticationKey implements Transformable {

    @Override
    public String getJsonString(DataEntity dataEntity) throws ClassCastException {
        // Any DataEntity other than a RegistrableUser fails this cast with the declared
        // ClassCastException, so callers must pass that subtype.
        RegistrableUser registrableUser = (RegistrableUser) dataEntity;
        StringBuilder stringBuilder = new StringBuilder();
        //  the password is quoted and escaped so it cannot break out of the json string
        stringBuilder
                .append("{\"password\":")
                .append(JSONObject.quote(String.valueOf(registrableUser.password)))
                .append("}");
        return stringBuilder.toString();
    }
}
