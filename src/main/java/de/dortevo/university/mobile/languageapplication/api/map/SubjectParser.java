/*
 * Turns one subject JSON object into a Subject, or returns null when Subjects rejects its status
 * or platform type. Both timestamps are read as UTC text and fall back to null when missing or
 * malformed, while every other field is required.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Subjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectParser implements Parseable<Subject> {
    @Override
    public Subject parse(final JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        String platformType = jsonObject.optString("platformType", null);

        // The status must be present because getString throws otherwise, but a missing
        // platformType reaches the check as null.
        if (!Subjects.shallAcceptStatus(status) || !Subjects.shallAcceptPlatformType(platformType)) {
            return null;
        }

        Date updatedAt;
        try {
            // A new SimpleDateFormat is built for each parse, so this formatter, which is not
            // thread-safe, is never shared. The pattern expects a space between date and time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = sdf.parse(jsonObject.getString("updatedAt"));
        } catch (ParseException | JSONException e) {
            updatedAt = null;
        }

        Date contentLastUpdatedAt;
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            contentLastUpdatedAt = sdf.parse(jsonObject.getString("contentLastUpdatedAt"));
        } catch (ParseException | JSONException e) {
            contentLastUpdatedAt = null;
        }

        // The last date is the moment of parsing, not a server value.
        return new Subject(
                jsonObject.getLong("id"),
                jsonObject.getInt("index"),
                jsonObject.getString("title"),
                jsonObject.getString("languageCode"),
                jsonObject.getString("pathColor"),
                jsonObject.getString("mobileBackgroundUrl"),
                updatedAt,
                contentLastUpdatedAt,
                new Date()
        );
    }
}
