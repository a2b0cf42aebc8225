/*
 * Maps an index URL to the cached index file for its languageCode capture, or returns null when
 * the configured template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.IndexCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Index extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().index,
                endpointUrl
        );
        if (arguments != null) {
            IndexCao indexCao = new IndexCao();

            // The language code selects both folder and file name. If the template yields no
            // languageCode, null reaches both lookups.
            return rootFolder +
                    indexCao.getCachedFolderRelativePath(arguments.get("languageCode")) +
                    "/" +
                    indexCao.getName(arguments.get("languageCode"));
        } else {
            return null;
        }
    }
}
