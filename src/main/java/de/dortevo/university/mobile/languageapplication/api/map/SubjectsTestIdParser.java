/*
 * Reduces a subject's chapter list to one SubjectTestPair holding the subject id plus the first
 * chapter's id and test id.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsTestIdParser implements Parseable<SubjectTestPair> {
    @Override
    public SubjectTestPair parse(final JSONObject jsonObject) throws JSONException {
        long subjectId = jsonObject.getLong("subjectId");

        JSONArray chapters = jsonObject.getJSONArray("chapters");
        if (chapters.length() > 0) {
            // Only index 0 is read; any later chapters are ignored.
            JSONObject chapter = chapters.getJSONObject(0);
            long chapterId = chapter.getLong("chapterId");
            // A missing or zero testId becomes null, as in SubjectTestIdParser.
            long testId = chapter.optLong("testId");

            return new SubjectTestPair(
                    subjectId,
                    chapterId,
                    testId == 0 ? null : testId
            );
        } else {
            // An empty chapters array still yields a pair, with both chapter and test null.
            return new SubjectTestPair(
                    subjectId,
                    null,
                    null
            );
        }
    }
}
