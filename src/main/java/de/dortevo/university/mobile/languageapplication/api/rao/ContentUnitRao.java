/*
 * Fetches content units from the API, parses them into ContentUnit or ContentUnitNoFilter
 * entities, and posts visits. Each public method wraps a do-method that logs with a tag and
 * rethrows. fetch is the only method that caches; it stores the preprocessed JSON in the
 * ContentUnitCao under the unit id. fetch and fetchRemote run the body through
 * ContentUnitPreProcessor, while fetchRaw parses it unchanged.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.ContentUnitNoFilterParser;
import de.dortevo.university.mobile.languageapplication.api.map.ContentUnitParser;
import de.dortevo.university.mobile.languageapplication.api.map.RawContentUnitParser;
import de.dortevo.university.mobile.languageapplication.api.preprocessor.ContentUnitPreProcessor;
import de.dortevo.university.mobile.languageapplication.cache.cao.ContentUnitCao;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * Access to api contentUnit rao
 */
public class ContentUnitRao extends BaseRao {

    /**
     * Set by the constructor; only fetch writes to it.
     */
    private ContentUnitCao contentUnitCao;

    /**
     * constructor
     */
    public ContentUnitRao(final ContentUnitCao contentUnitCao) {
        // The implicit super() still pulls the BaseRao collaborators from Fi.
        this.contentUnitCao = contentUnitCao;
    }

    public ContentUnitRao() {
        this(Fi.get(ContentUnitCao.class));
    }

    /**
     * get content unit
     *
     * @param endpoint endpoint
     * @param parentId parent id
     * @param id       id
     * @return contentUnit
     * @throws Exception on error
     */
    public ContentUnit fetch(final String endpoint, final Long parentId, final long id) throws Exception {
        try {
            // A failure the base class already reported is logged again under this tag and
            // rethrown.
            return doFetch(endpoint, parentId, id);
        } catch (Exception e) {
            logException(e, "ContentUnitRao::fetch");
            throw e;
        }
    }

    private ContentUnit doFetch(final String endpoint, final Long parentId, final long id) throws Exception {
        final Request request = new Request.Builder().url(endpoint).build();
        final Response response = getResponse(request);
        final String preResponseString = getResponseString(response);
        // Preprocessing comes before both parsing and caching, so the cache holds the processed
        // form.
        final String responseString = new ContentUnitPreProcessor().process(preResponseString);

        final JSONObject contentUnitResponse = new JSONObject(responseString);
        // parentId is a boxed Long and is handed to the parser as given, including null.
        final ContentUnitParser parser = new ContentUnitParser(parentId);

        // Caching precedes parsing, so text that builds a JSONObject is cached even if the parser
        // then fails.
        contentUnitCao.cache(responseString, id);

        return parser.parse(contentUnitResponse);
    }

    /**
     * get content unit remote version
     *
     * @param endpoint endpoint
     * @param user     user
     * @return contentUnitNoFilter
     * @throws Exception on error
     */
    public ContentUnitNoFilter fetchRemote(final String endpoint, final User user) throws Exception {
        try {
            return doFetchRemote(endpoint, user);
        } catch (Exception e) {
            logException(e, "ContentUnitRao::fetchRemote");
            throw e;
        }
    }

    private ContentUnitNoFilter doFetchRemote(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();

        final Response response = getResponse(request);
        final String preResponseString = getResponseString(response);
        final String responseString = new ContentUnitPreProcessor().process(preResponseString);

        final JSONObject contentUnitResponse = new JSONObject(responseString);
        // Passes -1L where fetch passes the caller's parentId; nothing is cached.
        final ContentUnitNoFilterParser parser = new ContentUnitNoFilterParser(-1L);

        return parser.parse(contentUnitResponse);
    }

    /**
     * get content unit raw
     *
     * @param endpoint endpoint
     * @param user     user
     * @return rawContentUnit
     * @throws Exception on error
     */
    public ContentUnit fetchRaw(final String endpoint, final User user) throws Exception {
        try {
            return doFetchRaw(endpoint, user);
        } catch (Exception e) {
            logException(e, "ContentUnitRao::fetchRaw");
            throw e;
        }
    }

    private ContentUnit doFetchRaw(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();

        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject contentUnitResponse = new JSONObject(responseString);
        // Parses the body exactly as received, with no preprocessing.
        final RawContentUnitParser parser = new RawContentUnitParser();

        return parser.parse(contentUnitResponse);
    }

    /**
     * visit ContentUnit
     *
     * @param endpoint endpoint
     * @param user     user
     * @return success
     * @throws Exception on error
     */
    public Boolean visit(final String endpoint, final User user) throws Exception {
        try {
            return doVisit(endpoint, user);
        } catch (Exception e) {
            logException(e, "ContentUnitRao::visit");
            throw e;
        }
    }

    private Boolean doVisit(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(new FormBody.Builder().build())
                .build();
        final Response response = getResponse(request);

        // Consumes the body and throws on a non-2xx status, so reaching the return means the POST
        // succeeded and the result is never false.
        getResponseString(response);
        return true;
    }
}
