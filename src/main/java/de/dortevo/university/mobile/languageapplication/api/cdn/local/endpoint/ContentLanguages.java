/*
 * Maps URLs under the configured content-languages endpoint to one cached file, or returns null
 * when they do not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ContentLanguageCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class ContentLanguages extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().contentLanguages + "{*rest}",
                endpointUrl
        );
        if (arguments != null) {
            ContentLanguageCao contentLanguageCao = new ContentLanguageCao();

            return rootFolder +
                    contentLanguageCao.getCachedFolderRelativePath() +
                    "/" +
                    contentLanguageCao.getName();
        } else {
            return null;
        }
    }
}
