/*
 * Turns a content-unit JSON object into a ContentUnit with its keywords. Subclasses supply the
 * chapter id through getChapterId and decide acceptance through shallAccept. Missing or zero
 * numeric ids become null. A slideshow id replaces both content URLs with endpoint templates
 * filled with that id. An unparsable updatedAt becomes null instead of failing the parse. The
 * fields id, index, title, method, activityId and _embedded.keywords are required and throw
 * JSONException when missing.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;

public abstract class AbstractContentUnitParser implements Parseable<ContentUnit> {

    @Override
    public ContentUnit parse(final JSONObject entity) throws JSONException {
        // A null result means the subclass rejected the entity, so callers must skip nulls.
        if (!shallAccept(entity)) {
            return null;
        }

        Date updatedAt;
        try {
            // The pattern expects a space between date and time, read as UTC, unlike the 'T'
            // pattern used by AssetParser.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = sdf.parse(entity.getString("updatedAt"));
        } catch (ParseException | JSONException e) {
            updatedAt = null;
        }

        // optLong yields 0 for a missing or non-numeric field, so 0 doubles as "absent" and is
        // turned into null below.
        long storylineId = entity.optLong("storylineId");
        long slideshowId = entity.optLong("slideshowId");
        long previewImageId = entity.optLong("previewImageId");
        String contentUrl = entity.optString("contentUrl", null);
        String contentUrlMobile = entity.optString("contentUrlMobile", null);
        long size = entity.optLong("size", 0L);
        long id = entity.getLong("id");
        Long chapterId = getChapterId();
        int contentUnitIndex = entity.getInt("index");
        String title = entity.getString("title");
        // The JSON field "method" supplies the unit's type.
        String type = entity.getString("method");
        String activityId = entity.getString("activityId");

        Long nullableStorylineId = storylineId == 0L ? null : storylineId;
        Long nullableSlideshowId = slideshowId == 0L ? null : slideshowId;
        Long nullablePreviewImageId = previewImageId == 0L ? null : previewImageId;
        // The raw slideshowId is passed here, not the nullable one, since the normalizers treat 0
        // as "no slideshow".
        contentUrl = normalizeContentUrl(contentUrl, slideshowId);
        contentUrlMobile = normalizeContentUrlMobile(contentUrlMobile, slideshowId);

        String personalCoachInitialQuestion;
        // The initial question is kept only when isPersonalCoach is true. Otherwise it stays null
        // even if the field is present.
        if (entity.optBoolean("isPersonalCoach", false)) {
            personalCoachInitialQuestion = entity.optString("personalCoachInitialQuestion", null);
        } else {
            personalCoachInitialQuestion = null;
        }

        ContentUnit contentUnit = new ContentUnit(
                id,
                chapterId,
                contentUnitIndex,
                title,
                type,
                activityId,
                nullableStorylineId,
                nullableSlideshowId,
                nullablePreviewImageId,
                contentUrl,
                contentUrlMobile,
                size,
                personalCoachInitialQuestion,
                updatedAt
        );

        // _embedded.keywords is required. If it is missing, a JSONException is thrown and the
        // whole unit fails to parse.
        contentUnit.keywords = parseKeywords(
                entity.getJSONObject("_embedded").getJSONArray("keywords"),
                contentUnit.id
        );

        return contentUnit;
    }

    /**
     * With a nonzero slideshowId and available endpoints, this returns the slideshowContentUrl
     * template filled with that id and ignores contentUrl; for example, slideshowId 42 fills
     * id=42. If the endpoints are null, it falls back to the raw URL.
     */
    protected String normalizeContentUrl(final String contentUrl, final long slideshowId) {
        if (slideshowId != 0) {
            ApiEndpoints apiEndpoints = de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints.getApiEndpoints();
            if (apiEndpoints != null) {
                return Hal.safe(
                    apiEndpoints.slideshowContentUrl,
                    new HashMap<String, Object>() {
                        {
                            put("id", slideshowId);
                        }
                    }
                );
            }
        }

        String normalizedContentUrl = null;

        // A null, an empty string and the literal text "null" all produce null, since optString
        // can return "null" as text for a JSON null value.
        if (contentUrl != null && !contentUrl.isEmpty() && !contentUrl.equals("null")) {
            normalizedContentUrl = contentUrl;
        }

        return normalizedContentUrl;
    }

    /**
     * Follows the same rules as normalizeContentUrl but uses the slideshowZippedContentUrl
     * template for the mobile URL.
     */
    protected String normalizeContentUrlMobile(final String contentUrlMobile, final long slideshowId) {
        if (slideshowId != 0) {
            ApiEndpoints apiEndpoints = de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints.getApiEndpoints();
            if (apiEndpoints != null) {
                return Hal.safe(
                    apiEndpoints.slideshowZippedContentUrl,
                    new HashMap<String, Object>() {
                        {
                            put("id", slideshowId);
                        }
                    }
                );
            }
        }

        String normalizedContentUrlMobile = null;

        if (contentUrlMobile != null && !contentUrlMobile.isEmpty() && !contentUrlMobile.equals("null")) {
            normalizedContentUrlMobile = contentUrlMobile;
        }

        return normalizedContentUrlMobile;
    }

    /**
     * Builds keywords in array order, each tagged with contentUnitId. A missing type or the text
     * "null" becomes null, while id, keywordOrder and text are required.
     */
    protected List<Keyword> parseKeywords(final JSONArray jsonArray, final long contentUnitId) throws JSONException {
        List<Keyword> keywords = new ArrayList<>();

        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            JSONObject json = jsonArray.getJSONObject(i);

            String type = json.optString("type", null);
            type = "null".equals(type) ? null : type;
            long id = json.getLong("id");
            int keywordOrder = json.getInt("keywordOrder");
            String text = json.getString("text");

            keywords.add(new Keyword(id, contentUnitId, keywordOrder, type, text));
        }

        return keywords;
    }

    /**
     * Its value is stored as the chapter id of every unit parsed, and it may be null.
     */
    protected abstract Long getChapterId();

    /**
     * Checked before any other field is read. Returning false makes parse return null.
     */
    protected abstract boolean shallAccept(final JSONObject entity) throws JSONException;
}
