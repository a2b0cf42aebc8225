/*
 * Parses the content units of one chapter, with the parsing itself inherited. Every result gets
 * the chapter id given at construction, and only units whose status ContentUnits.shallAccept
 * approves pass the check.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentUnitParser extends AbstractContentUnitParser {
    private final Long chapterId;

    public ContentUnitParser(final Long chapterId) {
        this.chapterId = chapterId;
    }

    @Override
    protected Long getChapterId() {
        return chapterId;
    }

    @Override
    protected boolean shallAccept(final JSONObject contentUnit) throws JSONException {
        // A missing "status" throws JSONException rather than rejecting the unit.
        return ContentUnits.shallAccept(contentUnit.getString("status"));
    }
}
