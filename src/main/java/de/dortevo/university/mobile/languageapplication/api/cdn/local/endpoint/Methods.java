/*
 * Maps the configured methods URL to one cached file by exact string comparison, without any
 * template matching.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.MethodsCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

public class Methods extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // Calling equals on the configured value means a null endpointUrl gives false and so null.
        // Any query text or trailing slash also prevents a match.
        if (ApiEndpoints.getApiEndpoints().methods.equals(endpointUrl)) {
            MethodsCao methodsCao = new MethodsCao();

            return rootFolder +
                    methodsCao.getCachedFolderRelativePath() +
                    "/" +
                    methodsCao.getName();
        } else {
            return null;
        }
    }
}
