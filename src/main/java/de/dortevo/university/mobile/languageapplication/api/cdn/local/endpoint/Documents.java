/*
 * Maps a URL ending in .pdf to its offline asset path under the root folder, and returns null
 * otherwise.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public class Documents extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        if (endpointUrl.endsWith(".pdf")) {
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
