/*
 * Builds a body with a numeric libraryBuildId and a quoted tag; a null tag is sent as the quoted
 * text null.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import org.json.JSONObject;

public class ConsumerKitLibraryTag {

    public ConsumerKitLibraryTag() { }

    public String getJsonString(final long libraryBuildId, final String tag) throws ClassCastException {
        return "{\"libraryBuildId\":" + libraryBuildId + ",\"tag\":" + JSONObject.quote(String.valueOf(tag)) + "}";
    }

}
