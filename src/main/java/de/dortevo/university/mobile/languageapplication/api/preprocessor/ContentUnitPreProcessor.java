/*
 * Annotates a content unit JSON object in place with download size and content URL data fetched
 * from the server. A unit with only a slideshowId gets its size from the slideshow's offline
 * bundle asset. A unit with only a storylineId gets content URLs from the storyline and a size
 * from the storyline's asset. Fetches return null on any error, so failures become invalidSize,
 * invalidUrls or unreachableSize flags instead of exceptions. Storyline and asset responses are
 * written to their caches as they arrive.
 */
package de.dortevo.university.mobile.languageapplication.api.preprocessor;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.cache.cao.StorylineCao;

import java.util.HashMap;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class ContentUnitPreProcessor extends PreProcessor {
    /**
     * These two caches receive the raw storyline and asset responses, keyed by their ids.
     */
    private final StorylineCao storylineCao;
    private final AssetsCao assetsCao;

    public ContentUnitPreProcessor(final StorylineCao storylineCao, final AssetsCao assetsCao) {
        super();

        this.storylineCao = storylineCao;
        this.assetsCao = assetsCao;
    }

    public ContentUnitPreProcessor() {
        this(
                Fi.get(StorylineCao.class),
                Fi.get(AssetsCao.class)
        );
    }

    @Override
    public void process(final JSONObject jsonObject) throws Throwable {
        // optLong gives 0 for a missing id, so a branch runs only when exactly one id is nonzero.
        // Units with both ids or neither are left unchanged.
        long slideshowId = jsonObject.optLong("slideshowId");
        long storylineId = jsonObject.optLong("storylineId");

        if (slideshowId != 0 && storylineId == 0) {
            // With size discovery off, no request is made and the unit is marked unreachableSize.
            if (Settings.discoverContentZipSize) {
                JSONObject slideshowJsonObject = getSlideshowContent(slideshowId);
                if (slideshowJsonObject != null) {
                    long assetId = slideshowJsonObject.optLong("offlineBundleAssetId", 0);
                    if (assetId != 0) {
                        JSONObject assetJsonObject = getAsset(assetId);
                        if (assetJsonObject != null) {
                            jsonObject.put("size", assetJsonObject.optLong("size", 0));

                            // Returning here skips the invalidSize flag below. That flag is
                            // reached when the slideshow, its offlineBundleAssetId or the asset
                            // cannot be obtained.
                            return;
                        }
                    }
                }

                jsonObject.put("invalidSize", true);
            } else {
                jsonObject.put("unreachableSize", true);
            }
        } else if (slideshowId == 0 && storylineId != 0) {
            // URLs and size are judged separately, so a unit can be flagged for one, both or
            // neither.
            boolean validUrls = false;
            boolean validSize = false;

            JSONObject storylineJsonObject = getStoryline(storylineId);
            if (storylineJsonObject != null) {
                String url = storylineJsonObject.optString("url", null);
                String mobileUrl = storylineJsonObject.optString("mobileUrl", null);

                // Both URLs must pass this check; one bad URL leaves both fields unset.
                if (validateUrl(url) && validateUrl(mobileUrl)) {
                    jsonObject.put("contentUrl", url);
                    jsonObject.put("contentUrlMobile", mobileUrl);

                    validUrls = true;
                }

                if (Settings.discoverContentZipSize) {
                    long assetId = storylineJsonObject.optLong("assetId", 0);
                    if (assetId != 0) {
                        JSONObject assetJsonObject = getAsset(assetId);
                        if (assetJsonObject != null) {
                            jsonObject.put("size", assetJsonObject.optLong("size", 0));

                            validSize = true;
                        }
                    }
                } else {
                    // With discovery off, the size counts as valid, so invalidSize is not added.
                    jsonObject.put("unreachableSize", true);
                    validSize = true;
                }
            }

            if (!validUrls) {
                // An invalid or unfetched storyline also overwrites updatedAt with the epoch
                // start, in the same text format SubjectParser reads.
                jsonObject.put("updatedAt", "1970-01-01 00:00:00");
                jsonObject.put("invalidUrls", true);
            }

            // This is also set when the storyline fetch itself failed, so a failed fetch yields
            // both flags.
            if (!validSize) {
                jsonObject.put("invalidSize", true);
            }
        }
    }

    @Override
    public void process(final JSONArray jsonArray) throws Throwable { }

    /**
     * Parses, mutates and re-serializes the object, while PreProcessor.process catches any
     * failure.
     */
    @Override
    protected String handleResponse(final String response) throws Throwable {
        JSONObject responseJson = new JSONObject(response);
        process(responseJson);
        return responseJson.toString();
    }

    private boolean validateUrl(final String url) {
        // Rejects null, empty text and the literal text null, which optString can return for a
        // JSON null.
        return url != null && !url.isEmpty() && !url.equals("null");
    }

    /**
     * Requests the slideshow without its slides. Unlike the storyline and asset lookups, the
     * result is not cached.
     */
    private JSONObject getSlideshowContent(final long id) {
        try {
            String response = getResponseString(getResponse(
                    new Request.Builder()
                            .url(Hal.safe(apiEndpoints.slideshowContentUrl, new HashMap<String, Object>() {{
                                put("id", id);
                            }}) +
                                    "?withSlides=" + "false"
                            )
                            .build()
            ));

            return new JSONObject(response);
        } catch (Throwable e) {
            return null;
        }
    }

    private JSONObject getStoryline(final long id) {
        try {
            String response = getResponseString(getResponse(
                    new Request.Builder()
                            .url(Hal.safe(apiEndpoints.storyline, new HashMap<String, Object>() {{
                                put("id", id);
                            }})
                            )
                            .build()
            ));

            // The raw string is cached before it is parsed, keyed by the storyline id.
            storylineCao.cache(response, id);

            return new JSONObject(response);
        } catch (Throwable e) {
            return null;
        }
    }

    private JSONObject getAsset(final long id) {
        try {
            String response = getResponseString(getResponse(
                    new Request.Builder()
                            .url(Hal.safe(apiEndpoints.assets, new HashMap<String, Object>() {{
                                put("id", id);
                            }})
                            )
                            .build()
            ));

            assetsCao.cache(response, id);

            return new JSONObject(response);
        } catch (Throwable e) {
            return null;
        }
    }
}
