/*
 * Sends API requests to the connected spot server. Every request url is rewritten onto the
 * server's base url, and a stored access token is attached as a header. When a 401 arrives with no
 * token in play, the handler calls /identify once per reset cycle and stores the returned token.
 * again then reports that another attempt can be made. The token survives reset, while the
 * per-request flags do not.
 */
package de.dortevo.university.mobile.languageapplication.spot.client;

import de.dortevo.university.mobile.languageapplication.api.rao.processor.TransactionHandler;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.spot.SpotConfiguration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SpotClientTransactionHandler extends TransactionHandler {

    /**
     * Whether the current request already carried a token header before prepareRequest.
     */
    private boolean hasToken;

    /**
     * Set by handleResponse on a 401 sent without any token, and read by again.
     */
    private boolean shallIdentify;
    /**
     * Limits identify to one attempt until reset clears it.
     */
    private boolean triedToIdentify;

    private final AtomicReference<String> token = new AtomicReference<>();

    private final String url;

    /**
     * Uses its own client with 10 second connect, write and read timeouts.
     */
    protected OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .build();

    public SpotClientTransactionHandler(
            final String url
    ) {
        this.url = url;
    }

    @Override
    public String url(final String url) {
        return ApiEndpoints.replaceProtocolAndDomain(this.url, url);
    }

    @Override
    protected void reset() {
        hasToken = false;

        shallIdentify = false;
        triedToIdentify = false;
    }

    @Override
    protected boolean again() throws IOException {
        return shallIdentify && identify();
    }

    @Override
    protected Request prepareRequest(
            final Request request
    ) {
        // A token set by the caller wins: the stored token is added only when the header is
        // absent.
        hasToken = request.header(SpotConfiguration.TOKEN_KEY) != null;

        String tokenValue = token.get();
        if (tokenValue != null && !hasToken) {
            return request.newBuilder()
                    .url(this.url(request.url().toString()))
                    .addHeader(SpotConfiguration.TOKEN_KEY, tokenValue)
                    .build();
        } else {
            return request.newBuilder()
                    .url(this.url(request.url().toString()))
                    .build();
        }
    }

    @Override
    protected Response handleResponse(
            final Response response
    ) throws IOException {
        shallIdentify = false;
        switch (response.code()) {
            case 401: {
                // A 401 while a token was in use drops the stored token instead of identifying.
                // The next 401, sent without a token, then starts identification.
                if (token.get() != null || hasToken) {
                    token.set(null);
                } else {
                    shallIdentify = true;
                }
            }
        }
        return response;
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Returns true only for a 200 reply that carries a token header. Any other reply, or a second
     * call before reset, returns false.
     */
    private boolean identify() throws IOException {
        if (!triedToIdentify) {
            triedToIdentify = true;

            Response response = execute(
                    new Request.Builder()
                            .url(this.url + "/identify")
                            .addHeader(SpotConfiguration.IDENTITY_KEY, "spot-capable-client")
                            .build()
            );
            if (response.code() == 200) {
                token.set(response.header(SpotConfiguration.TOKEN_KEY));
                return token.get() != null;
            }
        }
        return false;
    }

}
