/*
 * Downloads the text at a given address with no Authorization header and returns the body
 * unchanged, logging and rethrowing any failure.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import okhttp3.Request;

public class ReleaseApkRao extends BaseRao {
    public String fetchVersion(final String releaseApkVersion) throws Exception {
        try {
            return doFetchVersion(releaseApkVersion);
        } catch (Exception e) {
            logException(e, "ReleaseApkRao::fetchVersion");

            throw e;
        }
    }

    /**
     * The parameter is used directly as the request URL. Nothing is parsed here, so the caller
     * must interpret the returned string.
     */
    private String doFetchVersion(String releaseApkVersion) throws Exception {
        Request request = new Request.Builder()
             .url(releaseApkVersion)
             .build();
        return getResponseString(getResponse(request));
    }
}
