/*
 * Turns one chapter JSON object into a Chapter, or returns null when Chapters.shallAccept rejects
 * its "status". The scalar fields are read first and two optional timestamps are parsed leniently.
 * The embedded content units and an optional test are then parsed by ContentUnitParser instances
 * bound to the new chapter's id and collected in one list. The Chapter is built before its
 * embedded data because the units need its id. A missing required field raises JSONException to
 * the caller.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import android.annotation.SuppressLint;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterParser implements Parseable<Chapter> {
    @Override
    public Chapter parse(final JSONObject chapter) throws JSONException {
        final boolean shallAccept = Chapters.shallAccept(chapter.getString("status"));
        if (!shallAccept) {
            return null;
        }

        // Stays null when "updatedAt" is absent or not in the "yyyy-MM-dd HH:mm:ss" form; the text
        // is read as UTC.
        Date updatedAt = null;
        try {
            @SuppressLint("SimpleDateFormat") final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = format.parse(chapter.getString("updatedAt"));
        } catch (ParseException | JSONException ignored) {
        }

        Date contentLastUpdatedAt = null;
        try {
            @SuppressLint("SimpleDateFormat") final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            contentLastUpdatedAt = format.parse(chapter.getString("contentLastUpdatedAt"));
        } catch (ParseException | JSONException ignored) {
        }

        // The last Date records when this object was parsed, not a server value.
        final Chapter result = new Chapter(
                chapter.getLong("id"),
                chapter.getInt("index"),
                chapter.getLong("subjectId"),
                chapter.getString("title"),
                chapter.getString("section"),
                chapter.getString("iconUrl"),
                updatedAt,
                contentLastUpdatedAt,
                new Date()
        );

        // Without "_embedded" this parse leaves contentUnits untouched. Once "_embedded" exists,
        // its "contentUnits" array is required and its absence throws out of parse, while a
        // missing "test" below is silently skipped.
        if (chapter.has("_embedded")) {
            result.contentUnits = parseContentUnits(chapter.getJSONObject("_embedded").getJSONArray("contentUnits"), result.id);

            try {
                // The test is parsed with the same chapter id and appended after the regular
                // units, so it ends up last. Its status check can yield null, in which case
                // nothing is added.
                final ContentUnit test = parseTest(chapter.getJSONObject("_embedded").getJSONObject("test"), result.id);
                if (test != null) {
                    result.contentUnits.add(test);
                }
            } catch (final JSONException ignored) {
            }
        }

        return result;
    }

    /**
     * Units whose status the parser rejects come back as null and are dropped, so the list can be
     * shorter than the array while keeping the array order.
     */
    private List<ContentUnit> parseContentUnits(final JSONArray contentUnits, final long longChapterId) throws JSONException {
        final ContentUnitParser parser = new ContentUnitParser(longChapterId);
        final List<ContentUnit> result = new ArrayList<>();

        for (int i = 0, len = contentUnits.length(); i < len; i++) {
            final ContentUnit contentUnit = parser.parse(contentUnits.getJSONObject(i));
            if (contentUnit != null) {
                result.add(contentUnit);
            }
        }

        return result;
    }

    private ContentUnit parseTest(final JSONObject contentUnit, final long longChapterId) throws JSONException {
        return new ContentUnitParser(longChapterId).parse(contentUnit);
    }
}
