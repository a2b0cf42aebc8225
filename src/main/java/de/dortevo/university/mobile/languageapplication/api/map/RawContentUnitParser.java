/*
 * Content unit parser with no chapter binding and no status filtering: every unit passes the
 * check, and getChapterId yields null.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import org.json.JSONException;
import org.json.JSONObject;

public class RawContentUnitParser extends AbstractContentUnitParser {
    @Override
    protected Long getChapterId() {
        return null;
    }

    @Override
    protected boolean shallAccept(JSONObject contentUnit) throws JSONException {
        return true;
    }
}
