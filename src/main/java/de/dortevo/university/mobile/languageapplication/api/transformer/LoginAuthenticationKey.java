/*
 * Wraps the entity's authenticationKey as the single field of the body; the entity must be an
 * AuthenticationKey or the cast throws ClassCastException.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.AuthenticationKey;
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import org.json.JSONObject;

public class LoginAuthenticationKey implements Transformable {

    @Override
    public String getJsonString(final DataEntity data) throws ClassCastException {
        AuthenticationKey authenticationKey = (AuthenticationKey)data;

        return "{\"authenticationKey\":" + JSONObject.quote(String.valueOf(authenticationKey.authenticationKey)) + "}";
    }

}
