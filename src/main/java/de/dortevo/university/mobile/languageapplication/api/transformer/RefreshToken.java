/*
 * Sends the user's refreshToken as the single field of the body; a null token becomes the quoted
 * text null, not JSON null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import org.json.JSONObject;

public class RefreshToken implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        User user = (User)data;

        return "{\"refreshToken\":" + JSONObject.quote(String.valueOf(user.refreshToken)) + "}";
    }

}
