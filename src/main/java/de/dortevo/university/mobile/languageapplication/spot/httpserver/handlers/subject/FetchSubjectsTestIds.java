/*
 * Returns, for a language code and a chapter index, the subject, chapter and test ids that match.
 * getCacheKey builds the key from both parameters, and getDataSupplier queries the DAO and turns
 * the rows into JSON. doServe parses the same parameters to post an event before handing control
 * to the parent handler.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SubjectDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChapterTestItem;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class FetchSubjectsTestIds extends CacheAuthorizationHandler {

    /**
     * DAO source of the test item rows; injected or taken from the database.
     */
    private final SubjectDao subjectDao;

    public FetchSubjectsTestIds(final SubjectDao subjectDao, final ServeShared serveShared) {
        super(serveShared);

        this.subjectDao = subjectDao;
    }

    public FetchSubjectsTestIds(final ServeShared serveShared) {
        this(Fi.get(ApplicationDatabase.class).subjectDao(), serveShared);
    }

    @Override
    protected String getCacheKey() {
        // For languageCode=de and chapterIndex=2 the key is "subject_test_ids_de_2"; a missing
        // parameter appears as "null".
        return "subject_test_ids_" + parameters.get.get("languageCode") + "_" + parameters.get.get("chapterIndex");
    }

    @Override
    protected Supplier<byte[]> getDataSupplier() {
        return () -> {
            try {
                List<SubjectChapterTestItem> subjects = subjectDao.fetchAllSubjectChapterTestItems(
                        parameters.get.get("languageCode"),
                        Long.parseLong(parameters.get.get("chapterIndex"))
                );

                return generateJson(subjects).toString().getBytes();
            } catch (Exception e) {
                // Any failure, including a bad chapterIndex, is passed on to the caller rather
                // than returned as a body.
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        String languageCode = parameters.get.get("languageCode");
        // Parsed before the event, so a missing or non-numeric chapterIndex throws out of this
        // method without posting anything.
        long chapterIndex = Long.parseLong(parameters.get.get("chapterIndex"));

        serveShared.events.onNext(new FetchSubjectsTestIdsEvent(session.getRemoteIpAddress(), languageCode, chapterIndex));

        return super.doServe(session);
    }

    /**
     * Builds {"_embedded":{"subjects":[...]}} with one entry per row; an empty list gives an empty
     * "subjects" array.
     */
    private JSONObject generateJson(List<SubjectChapterTestItem> items) throws Exception {
        JSONObject _parent = new JSONObject();

        JSONObject _embedded = new JSONObject();
        _parent.put("_embedded", _embedded);

        JSONArray _data = new JSONArray();
        _embedded.put("subjects", _data);

        // Rows are not grouped: two rows for subject 5 give two separate entries, each with a
        // one-element "chapters" array such as [{"chapterId":..,"testId":..}].
        for (SubjectChapterTestItem item : items) {
            JSONObject _subjectItem = new JSONObject();
            _data.put(_subjectItem);

            _subjectItem.put("subjectId", item.subjectId);

            JSONArray _chapters = new JSONArray();
            _subjectItem.put("chapters", _chapters);

            JSONObject _chapterItem = new JSONObject();
            _chapters.put(_chapterItem);

            _chapterItem.put("chapterId", item.chapterId);
            _chapterItem.put("testId", item.testId);
        }

        return _parent;
    }

}
