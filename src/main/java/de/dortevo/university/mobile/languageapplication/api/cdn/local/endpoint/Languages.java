/*
 * Maps URLs for the configured languages endpoint to one cached languages file. It first tries the
 * endpoint followed by a {*rest} capture, then the endpoint alone. Either match returns the same
 * path, and it returns null only when both attempts give null.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.LanguageCao;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Languages extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The entity type is imported under the short name ApiEndpoints, so the tools class that
        // returns it is written out in full to avoid the clash.
        ApiEndpoints apiEndpoints = de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints.getApiEndpoints();

        Map<String, String> arguments = HalMatcher.safeMap(
                apiEndpoints.languages + "{*rest}",
                endpointUrl
        );
        if (arguments != null) {
            LanguageCao languageCao = new LanguageCao();

            return rootFolder +
                    languageCao.getCachedFolderRelativePath() +
                    "/" +
                    languageCao.getName();
        } else {
            // This second attempt uses the bare template and runs only when the {*rest} form gave
            // null.
            arguments = HalMatcher.safeMap(
                    apiEndpoints.languages,
                    endpointUrl
            );
            if (arguments != null) {
                LanguageCao languageCao = new LanguageCao();

                return rootFolder +
                        languageCao.getCachedFolderRelativePath() +
                        "/" +
                        languageCao.getName();
            } else {
                return null;
            }
        }
    }
}
