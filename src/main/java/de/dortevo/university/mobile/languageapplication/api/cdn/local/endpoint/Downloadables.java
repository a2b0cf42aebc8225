/*
 * Maps a downloadables URL to a cached file chosen by its languageCode capture, or returns null
 * when the configured template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Downloadables extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().downloadables,
                endpointUrl
        );
        if (arguments != null) {
            DownloadableCao downloadableCao = new DownloadableCao();

            return rootFolder +
                    downloadableCao.getCachedFolderRelativePath(arguments.get("languageCode")) +
                    "/" +
                    downloadableCao.getName(arguments.get("languageCode"));
        } else {
            return null;
        }
    }
}
