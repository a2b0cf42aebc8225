/*
 * Maps a chapter JSON object to a ChapterNoFilter together with its content units. A chapter whose
 * status fails Chapters.shallAcceptAll comes back as null. When _embedded is present, its
 * contentUnits array is parsed with a ContentUnitNoFilterParser bound to the chapter id, and
 * rejected units are dropped. An optional test object is then appended as one more unit. Both
 * timestamps fall back to null when missing or malformed, and the last constructor argument is the
 * time of parsing.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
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

public class ChapterNoFilterParser implements Parseable<ChapterNoFilter> {

    @Override
    public ChapterNoFilter parse(final JSONObject entity) throws JSONException {
        String status = entity.getString("status");

        // Status is required and read first. A filtered-out chapter returns null before any other
        // field is read, so callers must skip nulls.
        if (!Chapters.shallAcceptAll(status)) {
            return null;
        }

        Date updatedAt;
        Date contentLastUpdatedAt;

        try {
            // Uses the same space-separated UTC pattern as AbstractContentUnitParser, not the 'T'
            // form used by AssetParser.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = sdf.parse(entity.getString("updatedAt"));
        } catch (ParseException | JSONException e) {
            updatedAt = null;
        }

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            contentLastUpdatedAt = sdf.parse(entity.getString("contentLastUpdatedAt"));
        } catch (ParseException | JSONException e) {
            contentLastUpdatedAt = null;
        }

        ChapterNoFilter chapterNoFilter = new ChapterNoFilter(
                entity.getLong("id"),
                entity.getInt("index"),
                entity.getLong("subjectId"),
                entity.getString("title"),
                entity.getString("section"),
                entity.getString("iconUrl"),
                status,
                updatedAt,
                contentLastUpdatedAt,
                new Date()
        );

        // Without _embedded, noFilterContentUnits keeps whatever the constructor gave it. With
        // _embedded, contentUnits is required and its absence throws.
        if (entity.has("_embedded")) {
            chapterNoFilter.noFilterContentUnits = parseContentUnits(
                    entity.getJSONObject("_embedded").getJSONArray("contentUnits"),
                    chapterNoFilter.id
            );
            // Any JSONException from reading or parsing the test is swallowed, whether from a
            // missing key or a malformed test, so the chapter keeps its other units.
            try {
                ContentUnitNoFilter contentUnit = parseTest(
                        entity.getJSONObject("_embedded").getJSONObject("test"),
                        chapterNoFilter.id
                );

                if (contentUnit != null) {
                    // The test is added after all regular units, at the end of the list returned
                    // by parseContentUnits.
                    chapterNoFilter.noFilterContentUnits.add(contentUnit);
                }
            } catch (JSONException e) {
                // the test is optional, go on with the other content units
            }
        }

        return chapterNoFilter;
    }

    /**
     * One parser instance serves every unit of the chapter. Null results are skipped, so the list
     * can be shorter than the JSON array.
     */
    private List<ContentUnitNoFilter> parseContentUnits(final JSONArray jsonArray, final long chapterId) throws JSONException {
        ContentUnitNoFilterParser contentUnitParser = new ContentUnitNoFilterParser(chapterId);

        List<ContentUnitNoFilter> contentUnits = new ArrayList<>();
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            JSONObject json = jsonArray.getJSONObject(i);

            ContentUnitNoFilter contentUnit = contentUnitParser.parse(json);
            if (contentUnit != null) {
                contentUnits.add(contentUnit);
            }
        }

        return contentUnits;
    }

    /**
     * The test is parsed by the same parser type as the regular units and tagged with the same
     * chapter id.
     */
    private ContentUnitNoFilter parseTest(final JSONObject entity, final long chapterId) throws JSONException {
        return new ContentUnitNoFilterParser(chapterId).parse(entity);
    }
}
