/*
 * Builds a SubjectNoFilter from one subject object, or returns null when Subjects rejects its
 * status or platform type, so callers must expect null. The two timestamps are optional and fall
 * back to null; the remaining fields are required and throw JSONException if missing. The last
 * date passed is the moment of parsing.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.tools.Subjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like SubjectParser, but accepts the statuses of Subjects.shallAcceptAll (QA and editing too)
 * and keeps the status.
 */
public class SubjectNoFilterParser implements Parseable<SubjectNoFilter> {
    @Override
    public SubjectNoFilter parse(final JSONObject jsonObject) throws JSONException {
        // A missing status throws JSONException before any filtering.
        String status = jsonObject.getString("status");
        // platformType may be absent; optString with a null fallback then hands null to
        // shallAcceptPlatformType.
        String platformType = jsonObject.optString("platformType", null);

        if (!Subjects.shallAcceptAll(status) || !Subjects.shallAcceptPlatformType(platformType)) {
            return null;
        }

        Date updatedAt;
        try {
            // Space-separated pattern, unlike the 'T' form of the library parser; read as UTC, and
            // a missing or malformed value becomes null without rejecting the subject.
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

        return new SubjectNoFilter(
                jsonObject.getLong("id"),
                jsonObject.getInt("index"),
                jsonObject.getString("title"),
                jsonObject.getString("languageCode"),
                jsonObject.getString("pathColor"),
                jsonObject.getString("mobileBackgroundUrl"),
                status,
                updatedAt,
                contentLastUpdatedAt,
                new Date()
        );
    }
}
