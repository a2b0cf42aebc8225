/*
 * Builds a body that reports the current screen's index and title from a UserCurrentScreen.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.UserCurrentScreen;

import org.json.JSONObject;

public class UserCurrentScreenRequest implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        UserCurrentScreen userCurrentScreen = (UserCurrentScreen)data;

        // Both values pass through String.valueOf and quote, so index 3 is sent as the string "3",
        // not as a number.
        return "{\"index\":" + JSONObject.quote(String.valueOf(userCurrentScreen.index)) + ",\"title\":" + JSONObject.quote(String.valueOf(userCurrentScreen.title)) + "}";
    }

}
