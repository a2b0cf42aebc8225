/*
 * Part of the stand-in for the app's cloud backend (see Backend): sends the requests the app makes
 * to the other *.example hosts (dictionary, keyboards, release storage) to the stand-in, keeping
 * path and query, the way the classroom client sends everything to the teacher's server. The root
 * API already points at the stand-in through the "local" environment. A request that the
 * registered local content box redirects goes to the box, as the app's Processor sends it when no
 * handler is registered.
 */
package stubs.backend;

import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister;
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
        String url = request.url().toString();
        String cdnUrl = CdnRegister.generateRedirectedUrl(url);
        return request.newBuilder().url(cdnUrl != null ? cdnUrl : url(url)).build();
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
