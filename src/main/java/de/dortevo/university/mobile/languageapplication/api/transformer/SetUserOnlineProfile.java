/*
 * Builds a profile-update body for a UserOnlineProfile: the language code, type Profile and a
 * consents object holding only the consents that are set. Consent entries are collected as
 * ready-made JSON pairs and joined with commas by the private join helper.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.tools.UserOnlineProfiles;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SetUserOnlineProfile implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        UserOnlineProfile userOnlineProfile = (UserOnlineProfile)data;

        // Each consent is added only when it differs from CONSENT_UNSET; it is true only for
        // CONSENT_ON, and any other set value gives false.
        List<String> items = new ArrayList<>();

        if (userOnlineProfile.consentCrashlytics != UserOnlineProfiles.CONSENT_UNSET) items.add("\"GDPR_FOR_CRASHLYTICS\":" + (userOnlineProfile.consentCrashlytics == UserOnlineProfiles.CONSENT_ON ? "true" : "false"));
        if (userOnlineProfile.consentVoid != UserOnlineProfiles.CONSENT_UNSET) items.add("\"VOID\":" + (userOnlineProfile.consentVoid == UserOnlineProfiles.CONSENT_ON ? "true" : "false"));

        // With both consents unset the consents key is left out entirely. With Crashlytics on and
        // VOID off it reads "consents":{"GDPR_FOR_CRASHLYTICS":true,"VOID":false}.
        return  "{"
                    + (items.size() > 0 ? "\"consents\":{" + join(",", items) + "}," : "")
                    + "\"languageCode\":" + JSONObject.quote(String.valueOf(userOnlineProfile.language)) + ","
                    + "\"type\":\"Profile\""
                + "}";
    }

    /**
     * Puts the delimiter between items but never after the last one; an empty list gives "".
     */
    private String join(final String delimiter, final List<String> list) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<list.size(); i++) {
            if(i > 0) sb.append(delimiter);
            sb.append(list.get(i));
        }

        return sb.toString();
    }

}
