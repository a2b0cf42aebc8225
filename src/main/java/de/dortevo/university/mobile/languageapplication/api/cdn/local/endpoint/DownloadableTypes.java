/*
 * Maps the configured downloadable-types URL to a single cached file, or returns null when the URL
 * does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableTypesCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class DownloadableTypes extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().downloadableTypes,
                endpointUrl
        );
        if (arguments != null) {
            DownloadableTypesCao downloadableTypesCao = new DownloadableTypesCao();

            return rootFolder +
                    downloadableTypesCao.getCachedFolderRelativePath() +
                    "/" +
                    downloadableTypesCao.getName();
        } else {
            return null;
        }
    }
}
