/*
 * Part of the stand-in for the app's cloud backend (see Backend): sends the requests the app makes
 * to the other *.example hosts (dictionary, keyboards, release storage) to the stand-in, keeping
 * path and query, the way the classroom client sends everything to the teacher's server. The root
 * API already points at the stand-in through the "local" environment.
 */
package stubs.backend;

import de.dortevo.university.mobile.languageapplication.api.rao.processor.TransactionHandler;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class BackendRedirect extends TransactionHandler {
    private final String rootUrl;

    public BackendRedirect(final String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public String url(final String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null || !httpUrl.host().endsWith(".example")) {
            return url;
        }
        String query = httpUrl.encodedQuery();
        return rootUrl + httpUrl.encodedPath() + (query != null ? "?" + query : "");
    }

    @Override
    protected Request prepareRequest(final Request request) {
        return request.newBuilder().url(url(request.url().toString())).build();
    }

    @Override
    protected Response handleResponse(final Response response) throws IOException {
        return response;
    }

    @Override
    protected boolean again() {
        return false;
    }

    @Override
    protected void reset() {
    }
}
