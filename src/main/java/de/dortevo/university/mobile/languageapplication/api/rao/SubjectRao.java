/*
 * Loads subject data from REST endpoints whose URLs the caller supplies, turning JSON responses
 * into Subject and SubjectNoFilter values, test-id pair lists and updated-at pairs. Each public
 * method wraps a private do-method, logs any exception with a method tag and rethrows it, so
 * callers still see every failure. Requests go through getResponse and getResponseString from
 * BaseRao; the NoFilter variants add the user's bearer token and the others send none. Only
 * fetchAll and fetch hand the raw body to SubjectCao, and both do so before parsing.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.SubjectNoFilterParser;
import de.dortevo.university.mobile.languageapplication.api.map.SubjectParser;
import de.dortevo.university.mobile.languageapplication.api.map.SubjectTestIdParser;
import de.dortevo.university.mobile.languageapplication.api.map.SubjectsTestIdParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.SubjectCao;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChildrenUpdatedAtPair;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class SubjectRao extends BaseRao {
    /**
     * Receives raw JSON bodies from fetchAll and fetch only; the other requests leave it
     * untouched.
     */
    private final SubjectCao subjectCao;

    /**
     * Takes the cache from the caller, so a test or other code can supply its own SubjectCao.
     */
    public SubjectRao(final SubjectCao subjectCao) {
        this.subjectCao = subjectCao;
    }

    public SubjectRao() {
        this(Fi.get(SubjectCao.class));
    }

    /**
     * Returns every subject from the list endpoint that parses to a non-null Subject; a failing
     * request or a body without _embedded.subjects throws after being logged.
     */
    public List<Subject> fetchAll(final String apiEndpointSubjects) throws Exception {
        try {
            return doFetchAll(apiEndpointSubjects);
        } catch (Exception e) {
            logException(e, "SubjectRao::fetchAll");

            throw e;
        }
    }

    private List<Subject> doFetchAll(final String apiEndpointSubjects) throws Exception {
        List<Subject> list = new ArrayList<>();

        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjects)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);
        // A missing _embedded object or subjects array throws JSONException here, before anything
        // is cached.
        JSONArray array = root.getJSONObject("_embedded").getJSONArray("subjects");

        SubjectParser parser = new SubjectParser();

        // The whole body is cached even if some or all of its items are skipped later, so the
        // cache can hold more entries than the returned list.
        subjectCao.cache(json);

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);

            // Items that throw JSONException or parse to null are dropped one by one instead of
            // failing the call; for example, three items with the second malformed give a list of
            // two.
            try {
                Subject subject = parser.parse(item);

                if (subject != null) {
                    list.add(subject);
                }
            } catch (org.json.JSONException e) {
            }
        }

        return list;
    }

    /**
     * Returns the same list shape as fetchAll, but the request is authenticated and nothing is
     * cached. A null user fails with NullPointerException when the header is built, and that
     * exception is logged and rethrown.
     */
    public List<SubjectNoFilter> fetchAllNoFilter(final String apiEndpointSubjects, final User user) throws Exception {
        try {
            return doFetchAllNoFilter(apiEndpointSubjects, user);
        } catch (Exception e) {
            logException(e, "SubjectsRao::fetchAllNoFilter");

            throw e;
        }
    }

    private List<SubjectNoFilter> doFetchAllNoFilter(final String apiEndpointSubjects, final User user) throws Exception {
        List<SubjectNoFilter> list = new ArrayList<>();

        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjects)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject root = new JSONObject(json);
        JSONArray array = root.getJSONObject("_embedded").getJSONArray("subjects");

        SubjectNoFilterParser parser = new SubjectNoFilterParser();

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);

            try {
                SubjectNoFilter subject = parser.parse(item);

                if (subject != null) {
                    list.add(subject);
                }
            } catch (org.json.JSONException e) {
            }
        }

        return list;
    }

    public SubjectNoFilter fetchNoFilter(final String apiEndpointSubjects, final User user) throws Exception {
        try {
            return doFetchNoFilter(apiEndpointSubjects, user);
        } catch (Exception e) {
            logException(e, "SubjectsRao::fetchNoFilter");

            throw e;
        }
    }

    /**
     * Treats the whole body as one subject object with no _embedded wrapper and returns whatever
     * the parser yields for it.
     */
    private SubjectNoFilter doFetchNoFilter(final String apiEndpointSubjects, final User user) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjects)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);

        SubjectNoFilterParser parser = new SubjectNoFilterParser();

        return parser.parse(item);
    }

    /**
     * subjectId plays no part in the URL, which the caller must already point at that subject; it
     * only keys the cache entry.
     */
    public Subject fetch(final String apiEndpointSubject, final long subjectId) throws Exception {
        try {
            return doFetch(apiEndpointSubject, subjectId);
        } catch (Exception e) {
            logException(e, "SubjectRao::fetch");

            throw e;
        }
    }

    private Subject doFetch(final String apiEndpointSubject, final long subjectId) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubject)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);

        SubjectParser parser = new SubjectParser();

        // Caching happens before parsing, so a body the parser rejects is still stored under
        // subjectId.
        subjectCao.cache(json, subjectId);

        return parser.parse(item);
    }

    public List<SubjectTestPair> fetchSubjectsTestIds(final String apiEndpointSubjectsTestIds) throws Exception {
        try {
            return doFetchSubjectsTestIds(apiEndpointSubjectsTestIds);
        } catch (Exception e) {
            logException(e, "SubjectRao::fetchSubjectsTestIds");

            throw e;
        }
    }

    /**
     * Builds one SubjectTestPair per entry of _embedded.subjects, in response order.
     */
    private List<SubjectTestPair> doFetchSubjectsTestIds(final String apiEndpointSubjectsTestIds) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjectsTestIds)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);

        SubjectsTestIdParser parser = new SubjectsTestIdParser();

        List<SubjectTestPair> list = new ArrayList<>();

        JSONArray array = item.getJSONObject("_embedded").getJSONArray("subjects");

        // Unlike fetchAll there is no per-item catch: one malformed entry makes the whole call
        // throw, and a null parse result is added to the list as is.
        for (int i = 0, l = array.length(); i < l; i++) {
            JSONObject child = array.getJSONObject(i);

            list.add(parser.parse(child));
        }

        return list;
    }

    public List<ChapterTestPair> fetchSubjectTestIds(final String apiEndpointSubjectTestIds) throws Exception {
        try {
            return doFetchSubjectTestIds(apiEndpointSubjectTestIds);
        } catch (Exception e) {
            logException(e, "SubjectRao::fetchSubjectTestIds");

            throw e;
        }
    }

    /**
     * Follows the same pattern as the subjects variant, but the entries sit under
     * _embedded.testIds and become ChapterTestPair values.
     */
    private List<ChapterTestPair> doFetchSubjectTestIds(final String apiEndpointSubjectTestIds) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjectTestIds)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);

        SubjectTestIdParser parser = new SubjectTestIdParser();

        List<ChapterTestPair> list = new ArrayList<>();

        JSONArray array = item.getJSONObject("_embedded").getJSONArray("testIds");

        for (int i = 0, l = array.length(); i < l; i++) {
            JSONObject child = array.getJSONObject(i);

            list.add(parser.parse(child));
        }

        return list;
    }

    public List<SubjectChildrenUpdatedAtPair> fetchSubjectsChildrenUpdatedAt(final String apiEndpointSubjectsChildrenUpdatedAt) throws Exception {
        try {
            return doFetchSubjectsChildrenUpdatedAt(apiEndpointSubjectsChildrenUpdatedAt);
        } catch (Exception e) {
            logException(e, "SubjectRao::fetchSubjectsChildrenUpdatedAt");

            throw e;
        }
    }

    /**
     * Reads the object subjectIdToLastUpdatedDate, whose keys are subject ids as decimal strings
     * and whose values are timestamps, and turns each key into one pair.
     */
    private List<SubjectChildrenUpdatedAtPair> doFetchSubjectsChildrenUpdatedAt(final String apiEndpointSubjectsChildrenUpdatedAt) throws Exception {
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointSubjectsChildrenUpdatedAt)
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);
        item = item.getJSONObject("subjectIdToLastUpdatedDate");

        List<SubjectChildrenUpdatedAtPair> list = new ArrayList<>();

        // Pairs come out in the key order that JSONObject iterates, which need not match the order
        // in the response.
        Iterator<String> iterator = item.keys();

        while (iterator.hasNext()) {
            String next = iterator.next();

            Date date = null;

            // A value that is not a string or does not match the pattern leaves date null instead
            // of failing the call, so the pair still appears with a null date.
            try {
                // Values are read as UTC in the pattern year-month-day hour:minute:second, and a
                // fresh formatter is built for every key.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                date = df.parse(item.getString(next));
            } catch (ParseException | JSONException e) {
            }

            // Long.parseLong sits outside the try, so a key such as "12" becomes 12, but a
            // non-numeric key throws NumberFormatException and aborts the whole list.
            list.add(
                    new SubjectChildrenUpdatedAtPair(
                            Long.parseLong(next),
                            date
                    )
            );
        }

        return list;
    }
}
