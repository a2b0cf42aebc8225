/*
 * Builds a password-change body from the data-layer UpdatePassword entity, named in full because
 * it shares this class's simple name; nulls are sent as the quoted text null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import org.json.JSONObject;

public class UpdatePassword implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword updatePassword = (de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword)data;

        return "{\"newPassword\":" + JSONObject.quote(String.valueOf(updatePassword.newPassword)) + ",\"currentPassword\":" + JSONObject.quote(String.valueOf(updatePassword.currentPassword)) + "}";
    }

}
