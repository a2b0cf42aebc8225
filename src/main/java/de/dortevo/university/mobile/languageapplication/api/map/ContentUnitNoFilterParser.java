/*
 * Parses a content unit into a ContentUnitNoFilter. It widens the inherited status check to
 * ContentUnits.shallAcceptAll and replaces the inherited parse with one that also keeps the raw
 * status and the embedded keywords. The chapter id given to the constructor is stamped on every
 * unit. Optional ids and URLs become null when absent. The id, index, title, method, activityId,
 * status and the "_embedded" keywords array are required and throw JSONException when missing.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentUnitNoFilterParser extends ContentUnitParser {
    private final Long chapterId;

    public ContentUnitNoFilterParser(final Long chapterId) {
        super(chapterId);
        // This class keeps its own copy because the field in ContentUnitParser is private, and
        // getChapterId is overridden to read this copy.
        this.chapterId = chapterId;
    }

    @Override
    protected Long getChapterId() {
        return chapterId;
    }

    @Override
    protected boolean shallAccept(final JSONObject contentUnit) throws JSONException {
        return ContentUnits.shallAcceptAll(contentUnit.getString("status"));
    }

    @Override
    public ContentUnitNoFilter parse(final JSONObject contentUnit) throws JSONException {
        // The raw status is stored on the result exactly as received.
        final String status = contentUnit.getString("status");
        if (!shallAccept(contentUnit)) {
            return null;
        }

        Date updatedAt = null;
        try {
            final Locale locale = Locale.getDefault();
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = format.parse(contentUnit.getString("updatedAt"));
        } catch (final ParseException | JSONException ignored) {
        }

        // optLong yields 0 for a missing or non-numeric field, and the constructor call maps 0 to
        // null, so a real id of 0 also reads as no id.
        final long storylineId = contentUnit.optLong("storylineId");
        final long slideshowId = contentUnit.optLong("slideshowId");
        final long previewImageId = contentUnit.optLong("previewImageId");
        // The null fallback makes an absent URL null instead of an empty string. Both URLs are
        // then handed to the inherited normalize helpers together with the slideshow id.
        @SuppressWarnings("ImplicitNullCheck") final String contentUrl = contentUnit.optString("contentUrl", null);
        @SuppressWarnings("ImplicitNullCheck") final String contentUrlMobile = contentUnit.optString("contentUrlMobile", null);
        final long size = contentUnit.optLong("size", 0L);

        // The coach question is taken only when "isPersonalCoach" is true; otherwise it is null
        // even if the field is present.
        final ContentUnitNoFilter result = new ContentUnitNoFilter(
                contentUnit.getLong("id"),
                getChapterId(),
                contentUnit.getInt("index"),
                contentUnit.getString("title"),
                contentUnit.getString("method"),
                contentUnit.getString("activityId"),
                storylineId == 0 ? null : storylineId,
                slideshowId == 0 ? null : slideshowId,
                previewImageId == 0 ? null : previewImageId,
                normalizeContentUrl(contentUrl, slideshowId),
                normalizeContentUrlMobile(contentUrlMobile, slideshowId),
                size,
                contentUnit.optBoolean("isPersonalCoach", false)
                        ? contentUnit.optString("personalCoachInitialQuestion", null)
                        : null,
                status,
                updatedAt
        );
        // Keyword parsing uses result.id, so it must run after the unit is built. A missing
        // "_embedded" object or "keywords" array makes the whole parse throw.
        result.keywords = parseKeywords(contentUnit.getJSONObject("_embedded").getJSONArray("keywords"), result.id);

        return result;
    }
}
