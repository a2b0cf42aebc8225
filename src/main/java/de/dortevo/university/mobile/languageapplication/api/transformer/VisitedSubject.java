/*
 * Builds a visit record with a quoted subjectId, the fixed platform LANGUAGES and type
 * VisitedSubject; id 12 is sent as "subjectId":"12".
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import org.json.JSONObject;

public class VisitedSubject implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        Subject subject = (Subject)data;

        return "{\"subjectId\":" + JSONObject.quote(String.valueOf(subject.id)) + ",\"platform\":\"LANGUAGES\",\"type\":\"VisitedSubject\"}";
    }

}
