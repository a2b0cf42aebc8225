/*
 * Builds a UserOnlineProfile from the user id, an optional language code defaulting to en, a map
 * of visited subjects to visit times, and a crash-reporting consent flag. Only visits with no
 * platform or the LANGUAGES platform are kept.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.api.tools.Longs;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOnlineProfileParser implements Parseable<UserOnlineProfile> {

    @Override
    public UserOnlineProfile parse(final JSONObject jsonObject) throws JSONException {
        // consents may be absent, but visitedSubjects is required and throws if missing.
        JSONObject consents = jsonObject.optJSONObject("consents");
        JSONArray completedSubjects = jsonObject.getJSONArray("visitedSubjects");

        // A subject visited twice keeps the entry that comes later in the array.
        Map<Long, Date> subjects = new HashMap<>();
        for (int i = 0; i < completedSubjects.length(); i++) {
            JSONObject item = completedSubjects.getJSONObject(i);

            try {
                String platform = item.optString("platform", null);

                if (platform == null || platform.equals("LANGUAGES")) {
                    Locale currentLocale = Locale.getDefault();
                    // Unlike SubjectParser, this pattern expects a literal T between date and
                    // time, read as UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", currentLocale);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Long subjectId = Longs.optNullable(item, "subjectId");
                    if (subjectId != null) {
                        subjects.put(subjectId, sdf.parse(item.getString("visitedAt")));
                    }
                }
            } catch (ParseException e) {
                // An unparseable visitedAt records the current time instead. A missing visitedAt
                // throws a JSONException, which is not caught here.
                subjects.put(Longs.optNullable(item, "subjectId"), new Date());
            }
        }

        // The consent becomes 1 for true, 0 for false, and -1 when consents or the key is absent.
        return new UserOnlineProfile(
                jsonObject.getLong("id"),
                jsonObject.optString("languageCode", "en"),
                subjects,
                consents != null && consents.has("GDPR_FOR_CRASHLYTICS")
                        ? (consents.getBoolean("GDPR_FOR_CRASHLYTICS") ? 1 : 0)
                        : -1,
                -1
        );
    }
}
