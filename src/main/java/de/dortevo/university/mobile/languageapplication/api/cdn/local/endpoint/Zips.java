/*
 * Maps a URL ending in .zip to its offline asset path under the root folder, and returns null
 * otherwise.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public class Zips extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // Any .zip URL matches, including versioned consumer-kit wrapper archives, which
        // ConsumerKitWrapper maps to a different cache path.
        if (endpointUrl.endsWith(".zip")) {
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
