/*
 * Sends arbitrary GET and POST requests and returns each response body paired with the request URL
 * as a GenericRaoResult. The constructor calls setTimeout with 0, so a new instance starts with
 * the base class client. A later call with a non-zero value swaps in a client built with that
 * timeout. The getOkHttpClient override exposes whichever client was chosen last.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.GenericRaoResult;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GenericRao extends BaseRao {
    public GenericRao() {
        setTimeout();
    }

    /* public */

    public void setTimeout() {
        setTimeout(
                0
        );
    }

    /**
     * A non-zero value builds a fresh client with the same limit in milliseconds for connect,
     * write and read; for example, 5000 gives five seconds for each. A value of 0 falls back to
     * the base class client rather than meaning no timeout.
     */
    public void setTimeout(
            final int timeout
    ) {
        if (timeout != 0) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(
                            timeout,
                            TimeUnit.MILLISECONDS
                    )
                    .writeTimeout(
                            timeout,
                            TimeUnit.MILLISECONDS
                    )
                    .readTimeout(
                            timeout,
                            TimeUnit.MILLISECONDS
                    )
                    .build();
        } else {
            okHttpClient = super.getOkHttpClient();
        }
    }

    public GenericRaoResult get(
            final String url
    ) throws Exception {
        try {
            return doGet(
                    url
            );
        } catch (Exception e) {
            logException(e, "GenericRao::get");
            throw e;
        }
    }

    /* private */

    private GenericRaoResult doGet(
            final String url
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        return new GenericRaoResult(
                url,
                responseString
        );
    }

    /**
     * Posts content as the request body, with its media type parsed from contentType; failures are
     * logged and rethrown as in get.
     */
    public GenericRaoResult post(
            final String url,
            final String contentType,
            final String content
    ) throws Exception {
        try {
            return doPost(
                    url,
                    contentType,
                    content
            );
        } catch (Exception e) {
            logException(e, "GenericRao::post");
            throw e;
        }
    }

    /* private */

    private GenericRaoResult doPost(
            final String url,
            final String contentType,
            final String content
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        url
                )
                .post(
                        RequestBody.create(
                                MediaType.parse(
                                        contentType
                                ),
                                content
                        )
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        return new GenericRaoResult(
                url,
                responseString
        );
    }

    /* protected */

    @Override
    protected OkHttpClient getOkHttpClient() {
        // Returns the field set by setTimeout instead of the base client, so callers of this
        // accessor see the client chosen most recently.
        return okHttpClient;
    }

    /* variables */

    private OkHttpClient okHttpClient;
}
