/*
 * Talks to library versioning endpoints. It reads a version string, lists libraries and tags,
 * reads the active library, and sends the PUT and POST calls that manage libraries or create tags.
 * Every public method delegates to a private do-method inside a try/catch that logs with a tag and
 * rethrows. Requests go through BaseRao's getResponse and getResponseString, so network failures
 * and non-2xx statuses surface as exceptions. Every method except fetchVersion attaches the user's
 * access token as a Bearer header.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.ConsumerKitWrapperLibraryParser;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access to api consumerKitWrapper rao
 */
public class ConsumerKitWrapperRao extends BaseRao {

    /**
     * The implicit super() runs BaseRao's default constructor, which takes its collaborators from
     * Fi.
     */
    public ConsumerKitWrapperRao() {
    }

    /**
     * fetch consumerKitWrapper version
     *
     * @param endpoint endpoint
     * @return consumerKitWrapper version
     * @throws Exception on error
     */
    public String fetchVersion(final String endpoint) throws Exception {
        try {
            // A failure already reported by the base class is logged again under this tag, then
            // rethrown.
            return doFetchVersion(endpoint);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::fetchVersion");
            throw e;
        }
    }

    private String doFetchVersion(final String endpoint) throws Exception {
        // Plain GET with no Authorization header, unlike the other methods in this class.
        final Request request = new Request.Builder().url(endpoint).build();
        final Response response = getResponse(request);

        // The body is returned verbatim as text, without JSON parsing.
        return getResponseString(response);
    }

    /**
     * get libraries
     *
     * @param endpoint endpoint
     * @param user     user
     * @return list of libraries
     * @throws Exception on error
     */
    public List<ConsumerKitWrapperLibrary> fetchLibraryVersions(final String endpoint, final User user) throws Exception {
        try {
            return doFetchLibraryVersions(endpoint, user);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::fetchLibraryVersions");
            throw e;
        }
    }

    private List<ConsumerKitWrapperLibrary> doFetchLibraryVersions(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();
        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject consumerKitWrapperLibraryResponse = new JSONObject(responseString);
        final ConsumerKitWrapperLibraryParser parser = new ConsumerKitWrapperLibraryParser();

        // parseO turns the whole response object into a list, whereas fetchLibraryActive uses
        // parse to get one library.
        return parser.parseO(consumerKitWrapperLibraryResponse);
    }

    /**
     * fetch active library
     *
     * @param endpoint endpoint
     * @param tag      tag
     * @param user     user
     * @return active library
     * @throws Exception on error
     */
    public ConsumerKitWrapperLibrary fetchLibraryActive(final String endpoint, final String tag, final User user) throws Exception {
        try {
            return doFetchLibraryActive(endpoint, tag, user);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::fetchLibraryActive");
            throw e;
        }
    }

    private ConsumerKitWrapperLibrary doFetchLibraryActive(final String endpoint, final String tag, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();
        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject consumerKitWrapperLibraryResponse = new JSONObject(responseString);
        final ConsumerKitWrapperLibraryParser parser = new ConsumerKitWrapperLibraryParser();

        // The response is read as a single library object.
        return parser.parse(consumerKitWrapperLibraryResponse);
    }

    /**
     * manage library
     *
     * @param endpoint endpoint
     * @param id       manage endpoint id
     * @param tag      tag
     * @param command  command
     * @param user     user
     * @return success
     * @throws Exception on error
     */
    public boolean libraryManage(final String endpoint, final long id, final String tag, final String command, final User user) throws Exception {
        try {
            return doLibraryManage(endpoint, id, tag, command, user);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::libraryManage");
            throw e;
        }
    }

    private boolean doLibraryManage(final String endpoint, final long id, final String tag, final String command, final User user) throws Exception {
        // PUT with an empty form body; only the URL and the token are sent.
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .put(new FormBody.Builder().build())
                .build();

        final Response response = getResponse(request);
        // Called only for its effect: it consumes the body and throws RequestFailedException on a
        // non-2xx status.
        getResponseString(response);

        // A failed status has already thrown by this point, so this returns true whenever it is
        // reached.
        return response.isSuccessful();
    }

    /**
     * fetch library tags
     *
     * @param endpoint endpoint
     * @param user     user
     * @return library tags
     * @throws Exception on error
     */
    public List<String> fetchLibraryTags(final String endpoint, final User user) throws Exception {
        try {
            return doFetchLibraryTags(endpoint, user);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::fetchLibraryTags");
            throw e;
        }
    }

    private List<String> doFetchLibraryTags(final String endpoint, final User user) throws Exception {
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();
        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        // Expects a top-level JSON array of strings; for example ["a","b"] gives a two-element
        // list, and an empty array gives an empty list.
        final JSONArray consumerKitWrapperTagsResponse = new JSONArray(responseString);

        final List<String> tags = new ArrayList<>();

        int len = consumerKitWrapperTagsResponse.length();
        for (int i = 0; i < len; i++) {
            tags.add(consumerKitWrapperTagsResponse.getString(i));
        }

        return tags;
    }

    /**
     * create library tag
     *
     * @param endpoint endpoint
     * @param user     user
     * @return success
     * @throws Exception on error
     */
    public boolean createLibraryTag(final String endpoint, final User user) throws Exception {
        try {
            return doCreateLibraryTag(endpoint, user);
        } catch (Exception e) {
            logException(e, "ConsumerKitWrapperRao::createLibraryTag");
            throw e;
        }
    }

    private boolean doCreateLibraryTag(final String endpoint, final User user) throws Exception {
        // POST with an empty form body; the result follows the same rule as libraryManage.
        final Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(new FormBody.Builder().build())
                .build();

        final Response response = getResponse(request);
        getResponseString(response);

        // Non-2xx statuses throw in getResponseString, so this is true whenever it is reached.
        return response.isSuccessful();
    }

}
