/*
 * Fetches chapter data from the API as JSON and turns it into Chapter or ChapterNoFilter entities.
 * Each public method wraps a private do-method in a try/catch that logs with a method tag and
 * rethrows. The do-method builds the request, runs it through the inherited getResponse and
 * getResponseString, and parses the text. fetchAll and fetch also store the response text in the
 * ChapterCao, and the single-chapter fetch methods run the body through ChapterPreProcessor first.
 * The user-based methods send the user's access token as a Bearer header.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.ChapterNoFilterParser;
import de.dortevo.university.mobile.languageapplication.api.map.ChapterParser;
import de.dortevo.university.mobile.languageapplication.api.preprocessor.ChapterPreProcessor;
import de.dortevo.university.mobile.languageapplication.cache.cao.ChapterCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * Access to api chapter rao
 */
public class ChapterRao extends BaseRao {

    /**
     * Receives the JSON text of successful fetchAll and fetch calls; the other methods do not
     * touch it.
     */
    private final ChapterCao chapterCao;

    /**
     * constructor
     *
     * @param chapterCao chapter cao
     */
    public ChapterRao(final ChapterCao chapterCao) {
        // The implicit super() runs BaseRao's default constructor, so the network, tracking, crash
        // and processor collaborators come from Fi even when the cao is passed in.
        this.chapterCao = chapterCao;
    }

    /**
     * constructor
     */
    public ChapterRao() {
        this(Fi.get(ChapterCao.class));
    }

    /**
     * get all chapters
     *
     * @param endpoint  endpoint
     * @param subjectID subjectID
     * @return list of chapters
     * @throws Exception on error
     */
    public List<Chapter> fetchAll(final String endpoint, final long subjectID) throws Exception {
        try {
            // A failure the base class already reported is logged here a second time with this
            // method's tag, then rethrown unchanged.
            return doFetchAll(endpoint, subjectID);
        } catch (Exception e) {
            logException(e, "ChapterRao::fetchAll");
            throw e;
        }
    }

    private List<Chapter> doFetchAll(final String endpoint, final long subjectID) throws Exception {
        // Plain GET without an Authorization header.
        final Request request = new Request.Builder().url(endpoint).build();
        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject chapterResponse = new JSONObject(responseString);
        final ChapterParser parser = new ChapterParser();

        // Caching happens after the JSON object is built but before the chapter array is read, so
        // a body that parses but lacks _embedded.chapters is cached before the JSONException is
        // thrown.
        chapterCao.cache(responseString, subjectID);

        final List<Chapter> fetchedChapters = new ArrayList<Chapter>();

        // Expects {"_embedded":{"chapters":[...]}}; a missing key throws JSONException, while an
        // empty array yields an empty list.
        final JSONArray chapters = chapterResponse.getJSONObject("_embedded").getJSONArray("chapters");
        int len = chapters.length();
        for (int i = 0; i < len; i++) {
            final Chapter chapter = parser.parse(chapters.getJSONObject(i));
            // The parser may return null for an entry and such entries are skipped, so three
            // entries with one null give a list of two chapters.
            if (chapter != null) {
                fetchedChapters.add(chapter);
            }
        }
        return fetchedChapters;
    }

    /**
     * get all chapters no filter
     *
     * @param endpoint endpoint
     * @param user     user
     * @return list of chapters no filter
     * @throws Exception on error
     */
    public List<ChapterNoFilter> fetchAllNoFilter(final String endpoint, final User user) throws Exception {
        try {
            return doAllFetchNoFilter(endpoint, user);
        } catch (Exception e) {
            logException(e, "ChapterRao::fetchAllNoFilter");
            throw e;
        }
    }

    private List<ChapterNoFilter> doAllFetchNoFilter(final String endpoint, final User user) throws Exception {
        // The token is read from user.accessToken, so user must be non-null before any request is
        // made.
        final Request request =
                new Request.Builder()
                        .url(endpoint)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build();

        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject chapterResponse = new JSONObject(responseString);
        final ChapterNoFilterParser parser = new ChapterNoFilterParser();

        final List<ChapterNoFilter> fetchedChapters = new ArrayList<ChapterNoFilter>();

        // Same response shape as fetchAll, but nothing is cached here.
        final JSONArray chapters = chapterResponse.getJSONObject("_embedded").getJSONArray("chapters");
        int len = chapters.length();
        for (int i = 0; i < len; i++) {
            final ChapterNoFilter chapter = parser.parse(chapters.getJSONObject(i));
            if (chapter != null) {
                fetchedChapters.add(chapter);
            }
        }
        return fetchedChapters;
    }

    /**
     * get chapter
     *
     * @param endpoint  endpoint
     * @param chapterID chapterID
     * @return requested chapter
     * @throws Exception on error
     */
    public Chapter fetch(final String endpoint, final long chapterID) throws Exception {
        try {
            return doFetch(endpoint, chapterID);
        } catch (Exception e) {
            logException(e, "ChapterRao::fetch");
            throw e;
        }
    }

    private Chapter doFetch(final String endpoint, final long chapterID) throws Exception {
        final Request request = new Request.Builder().url(endpoint).build();
        final Response response = getResponse(request);

        final String preResponseString = getResponseString(response);
        // The preprocessed text, not the raw body, is both parsed and cached, so cache readers get
        // the same form the parser saw.
        final String responseString = new ChapterPreProcessor().process(preResponseString);

        final JSONObject chapterResponse = new JSONObject(responseString);
        final ChapterParser parser = new ChapterParser();

        // Keyed by chapterID through the three-argument overload, whereas fetchAll caches by
        // subject id.
        chapterCao.cache(responseString, chapterID, null);

        return parser.parse(chapterResponse);
    }

    /**
     * get chapter no filter
     *
     * @param endpoint endpoint
     * @param user     user
     * @return requested chapter no filter
     * @throws Exception on error
     */
    public ChapterNoFilter fetchNoFilter(final String endpoint, final User user) throws Exception {
        try {
            return doFetchNoFilter(endpoint, user);
        } catch (Exception e) {
            logException(e, "ChapterRao::fetchNoFilter");
            throw e;
        }
    }

    private ChapterNoFilter doFetchNoFilter(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();
        final Response response = getResponse(request);

        final String preResponseString = getResponseString(response);
        // Preprocessed like fetch, but nothing is cached.
        final String responseString = new ChapterPreProcessor().process(preResponseString);

        final JSONObject chapterResponse = new JSONObject(responseString);
        final ChapterNoFilterParser parser = new ChapterNoFilterParser();


        return parser.parse(chapterResponse);
    }

    /**
     * get latest chapter
     *
     * @param endpoint endpoint
     * @param user     user
     * @return latest chapter
     * @throws Exception on error
     */
    public Chapter fetchLatest(final String endpoint, final User user) throws Exception {
        try {
            return doFetchLatest(endpoint, user);
        } catch (Exception e) {
            logException(e, "ChapterRao::fetchLatest");
            throw e;
        }
    }

    private Chapter doFetchLatest(final String endpoint, final User user) throws Exception {
        final Request request =
                new Request.Builder()
                        .url(endpoint)
                        .addHeader("Authorization", "Bearer " + user.accessToken)
                        .build();

        final Response response = getResponse(request);

        // No preprocessing and no caching; the body is parsed directly as a single chapter object.
        final String responseString = getResponseString(response);

        final JSONObject chapterResponse = new JSONObject(responseString);
        final ChapterParser parser = new ChapterParser();

        return parser.parse(chapterResponse);
    }
}
