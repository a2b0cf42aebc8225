/*
 * Reads a chapter id and its optional test id into a ChapterTestPair.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectTestIdParser implements Parseable<ChapterTestPair> {
    @Override
    public ChapterTestPair parse(final JSONObject jsonObject) throws JSONException {
        // optLong yields 0 when testId is absent or not numeric, and that 0 is passed on as null.
        long testId = jsonObject.optLong("testId");

        return new ChapterTestPair(
                jsonObject.getLong("chapterId"),
                testId == 0 ? null : testId
        );
    }
}
