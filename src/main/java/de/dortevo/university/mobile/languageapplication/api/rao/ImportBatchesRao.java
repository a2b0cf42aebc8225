/*
 * Drives a multi-step import exchange with a server. homepage reads a page; identify returns a
 * token taken from the response headers plus a summary of completed batches. proceed, batches,
 * finalize and fail each send a token and a salt, then read the server's answer. identify is the
 * only method here that yields a token, and the other four send one in a token header, so callers
 * need its result first. Each public method wraps a private worker that logs failures with its own
 * tag and rethrows them.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.ImportBatchIdentify;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatchCompleted;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportBatchesRao extends BaseRao {
    /**
     * Reads the whole response body and discards it, returning the URL unchanged once the request
     * has completed without an exception.
     */
    public String homepage(
            final String url
    ) throws Exception {
        try {
            return doHomepage(
                    url
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::homepage");
            throw e;
        }
    }

    public ImportBatchIdentify identify(
            final String url
    ) throws Exception {
        try {
            return doIdentify(
                    url
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::identify");
            throw e;
        }
    }

    public Boolean proceed(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        try {
            return doProceed(
                    url,
                    token,
                    extraSalt
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::proceed");
            throw e;
        }
    }

    /**
     * Returns the parsed batch list; unlike proceed, finalize and fail, this call also needs the
     * User.
     */
    public List<CreationBatchComplete> batches(
            final String url,
            final String token,
            final String extraSalt,
            final User user
    ) throws Exception {
        try {
            return doBatches(
                    url,
                    token,
                    extraSalt,
                    user
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::batches");
            throw e;
        }
    }

    /**
     * Takes three parameters, so it overloads Object.finalize rather than overriding it.
     */
    public Boolean finalize(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        try {
            return doFinalize(
                    url,
                    token,
                    extraSalt
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::finalize");
            throw e;
        }
    }

    /**
     * Reports a failed import to the server; like proceed and finalize, it returns a Boolean that
     * is never null when no exception is thrown.
     */
    public Boolean fail(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        try {
            return doFail(
                    url,
                    token,
                    extraSalt
            );
        } catch (Exception e) {
            logException(e, "ImportBatchesRao::fail");
            throw e;
        }
    }

    /* private */

    private String doHomepage(
            final String url
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .build();

        // Requests go straight through the inherited okHttpClient and traceResponse instead of
        // getResponse; execute blocks the calling thread until the response arrives or the
        // client's timeouts fire.
        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        // The body is read and its text ignored.
        getResponseString(response);

        return url;
    }

    private ImportBatchIdentify doIdentify(
            final String url
    ) throws Exception {
        // This fixed identity header is sent on every request in this class except homepage.
        Request request = new Request.Builder()
                .url(
                        url
                )
                .addHeader(
                        "identity",
                        "spot-capable-client"
                )
                .build();

        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        String responseString = getResponseString(response);
        // A missing summary array throws before any result is built, so identify fails as a whole.
        JSONObject jsonObject = new JSONObject(responseString);
        JSONArray summary = jsonObject.getJSONArray("summary");

        // The token comes from a response header, not the body; response.header returns null when
        // that header is absent, so the result can then hold a null token.
        return new ImportBatchIdentify(
                response.header("token"),
                CreationBatchCompleted.fromJsonList(
                        summary
                )
        );
    }

    /**
     * Returns true only when status is exactly proceed. Any other status gives false, and a
     * missing status field throws, which proceed logs and rethrows.
     */
    private Boolean doProceed(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        // Sends the identity, the token and the extra salt as headers; batches, finalize and fail
        // send the same three.
        Request request = new Request.Builder()
                .url(
                        url
                )
                .addHeader(
                        "identity",
                        "spot-capable-client"
                )
                .addHeader(
                        "token",
                        token
                )
                .addHeader(
                        "salt",
                        extraSalt
                )
                .build();

        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        String responseString = getResponseString(response);
        JSONObject jsonObject = new JSONObject(responseString);

        return jsonObject.getString("status").equals("proceed");
    }

    private List<CreationBatchComplete> doBatches(
            final String url,
            final String token,
            final String extraSalt,
            final User user
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .addHeader(
                        "identity",
                        "spot-capable-client"
                )
                .addHeader(
                        "token",
                        token
                )
                .addHeader(
                        "salt",
                        extraSalt
                )
                .build();

        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        String responseString = getResponseString(response);

        // The body here is a bare JSON array, and the user is passed along with it to build each
        // CreationBatchComplete.
        return CreationBatchCompleted.fromJsonList(
                new JSONArray(responseString),
                user
        );
    }

    private Boolean doFinalize(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .addHeader(
                        "identity",
                        "spot-capable-client"
                )
                .addHeader(
                        "token",
                        token
                )
                .addHeader(
                        "salt",
                        extraSalt
                )
                .build();

        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        String responseString = getResponseString(response);
        JSONObject jsonObject = new JSONObject(responseString);

        // True only for the exact status finalize; any other status yields false.
        return jsonObject.getString("status").equals("finalize");
    }

    private Boolean doFail(
            final String url,
            final String token,
            final String extraSalt
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .addHeader(
                        "identity",
                        "spot-capable-client"
                )
                .addHeader(
                        "token",
                        token
                )
                .addHeader(
                        "salt",
                        extraSalt
                )
                .build();

        Response response = traceResponse(
                okHttpClient.newCall(
                        request
                ).execute()
        );

        String responseString = getResponseString(response);
        JSONObject jsonObject = new JSONObject(responseString);

        // True only for the exact status fail; any other status yields false.
        return jsonObject.getString("status").equals("fail");
    }

    /* protected */

    @Override
    protected OkHttpClient initializeOkHttpClient() {
        // Overrides the base hook to supply a client with 10000 ms, that is 10 seconds, for
        // connect, write and read.
        return new OkHttpClient.Builder()
                .connectTimeout(
                        10000,
                        TimeUnit.MILLISECONDS
                )
                .writeTimeout(
                        10000,
                        TimeUnit.MILLISECONDS
                )
                .readTimeout(
                        10000,
                        TimeUnit.MILLISECONDS
                )
                .build();
    }
}
