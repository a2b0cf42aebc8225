/*
 * Runs ContentUnitPreProcessor over every content unit of a chapter and over its optional test,
 * editing the chapter JSON in place before it is re-serialized.
 */
package de.dortevo.university.mobile.languageapplication.api.preprocessor;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterPreProcessor extends PreProcessor {

    @Override
    public void process(final JSONObject jsonObject) throws Throwable {
        ContentUnitPreProcessor contentUnitPreProcessor = new ContentUnitPreProcessor();

        // _embedded.contentUnits is required. A failure here propagates, and PreProcessor then
        // returns the response unchanged.
        JSONArray contentUnits = jsonObject.getJSONObject("_embedded").getJSONArray("contentUnits");
        for (int i = 0, l = contentUnits.length(); i < l; i++) {
            contentUnitPreProcessor.process(contentUnits.getJSONObject(i));
        }

        // The embedded test is optional, so any error from it is swallowed.
        try {
            JSONObject test = jsonObject.getJSONObject("_embedded").getJSONObject("test");
            contentUnitPreProcessor.process(test);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Array input is left untouched.
     */
    @Override
    public void process(final JSONArray jsonArray) throws Throwable { }

    @Override
    protected String handleResponse(final String response) throws Throwable {
        JSONObject responseJson = new JSONObject(response);
        process(responseJson);
        return responseJson.toString();
    }
}
