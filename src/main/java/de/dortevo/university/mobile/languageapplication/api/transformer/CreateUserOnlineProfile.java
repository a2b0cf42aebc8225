/*
 * Builds a profile-creation body with an empty consents object, type Profile and the language code
 * given to the constructor; the entity argument is not read.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import org.json.JSONObject;

public class CreateUserOnlineProfile implements Transformable {

    private final String languageCode;

    public CreateUserOnlineProfile(final String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        // String.valueOf turns a null languageCode into the quoted text "null", not a JSON null.
        return "{\"consents\":{},\"languageCode\":" + JSONObject.quote(String.valueOf(languageCode)) + ",\"type\":\"Profile\"}";
    }

}
