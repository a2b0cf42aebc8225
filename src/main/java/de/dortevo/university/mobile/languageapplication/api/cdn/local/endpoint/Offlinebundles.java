/*
 * Maps a URL ending in /offlinebundle to its offline asset path under the root folder, and returns
 * null otherwise.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public class Offlinebundles extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // A trailing slash or query string defeats this suffix test. Failures inside
        // offlineAssetPath are caught and turned into null.
        if (endpointUrl.endsWith("/offlinebundle")) {
            try {
                return rootFolder +
                        "/" +
                        de.dortevo.university.mobile.languageapplication.data.tools.Assets.offlineAssetPath(endpointUrl);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
