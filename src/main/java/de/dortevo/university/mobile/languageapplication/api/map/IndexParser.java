/*
 * Reads a content index into an IndexData tree in which subjects hold chapters and chapters hold
 * content entries grouped by method. Each level loops over a JSON array and passes down what the
 * level below needs: the subject's index to compute chapter order, and the chapter's subjectId for
 * the content entries. A missing required field anywhere throws JSONException and aborts the whole
 * index.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.index.ChapterIndex;
import de.dortevo.university.mobile.languageapplication.data.entity.index.ContentIndex;
import de.dortevo.university.mobile.languageapplication.data.entity.index.IndexData;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexParser implements Parseable<IndexData> {

    @Override
    public IndexData parse(JSONObject result) throws JSONException {
        return new IndexData(result.getString("languageCode"), parseSubjectIndex(result.getJSONArray("subjectIndex")));
    }

    /**
     * A subject's "index" is read once for the entity and again to pass down as the base of its
     * chapters' order.
     */
    private List<SubjectIndex> parseSubjectIndex(final JSONArray subjectIndex) throws JSONException {
        final List<SubjectIndex> result = new ArrayList<>();
        for (int i = 0, len = subjectIndex.length(); i < len; i++) {
            final JSONObject item = subjectIndex.getJSONObject(i);
            result.add(new SubjectIndex(
                    item.getLong("id"),
                    item.getInt("index"),
                    item.getString("languageCode"),
                    item.getString("title"),
                    parseChapterIndexList(item.getInt("index"), item.getJSONArray("chapterIndex")))
            );
        }
        return result;
    }

    private List<ChapterIndex> parseChapterIndexList(final int subjectIndex, final JSONArray chapterIndex) throws JSONException {
        final List<ChapterIndex> result = new ArrayList<>();

        for (int i = 0, len = chapterIndex.length(); i < len; i++) {
            final JSONObject item = chapterIndex.getJSONObject(i);
            final long subjectId = item.getLong("subjectId");
            // The keys of "contentUnitsByMethodIndex" become method names. Without that object the
            // chapter gets an empty map rather than null. A HashMap does not keep the JSON key
            // order.
            final Map<String, List<ContentIndex>> method = new HashMap<>();
            if (item.has("contentUnitsByMethodIndex")) {
                final JSONObject contentUnitsByMethodIndex = item.getJSONObject("contentUnitsByMethodIndex");
                final Iterator<String> iterator = contentUnitsByMethodIndex.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    // The chapter's "subjectId", not the id of the enclosing subject entry, is
                    // stamped on every content entry of this chapter.
                    method.put(key, parseContentIndex(subjectId, contentUnitsByMethodIndex.getJSONArray(key)));
                }
            }

            // The order combines both indices: subject index 2 with chapter index 3 gives 23.
            // Values stay distinct across subjects only while chapter indices lie between 0 and 9,
            // since subject 1 with chapter 12 also gives 22. The icon becomes null when absent,
            // and availability defaults to true.
            result.add(new ChapterIndex(
                    item.getInt("id"),
                    subjectIndex * 10 + item.getInt("index"),
                    item.getString("section"),
                    item.getLong("subjectId"),
                    item.getString("title"),
                    item.optString("iconUrl", null),
                    method,
                    item.optBoolean("isAvailable", true)
            ));
        }

        return result;
    }

    /**
     * Every entry needs a "keywords" array of strings, which are kept in order. The chapter id is
     * read from the entry itself.
     */
    private List<ContentIndex> parseContentIndex(final long subjectId, final JSONArray contentIndex) throws JSONException {
        final List<ContentIndex> result = new ArrayList<>();
        for (int i = 0, len = contentIndex.length(); i < len; i++) {
            final JSONObject item = contentIndex.getJSONObject(i);
            final JSONArray keywordArray = item.getJSONArray("keywords");
            final List<String> keywords = new ArrayList<>();
            for (int k = 0; k < keywordArray.length(); k++) {
                keywords.add(keywordArray.getString(k));
            }
            final ContentIndex ci = new ContentIndex(
                    item.getLong("id"),
                    item.getLong("chapterId"),
                    subjectId,
                    item.getString("title"),
                    item.getString("method"),
                    keywords
            );
            result.add(ci);
        }
        return result;
    }
}
