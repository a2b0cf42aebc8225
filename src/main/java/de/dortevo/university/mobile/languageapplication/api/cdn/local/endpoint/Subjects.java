/*
 * Maps the configured subjects URL to the single cached subjects list file, or returns null when
 * the URL does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.SubjectCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Subjects extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().subjects,
                endpointUrl
        );
        if (arguments != null) {
            SubjectCao subjectCao = new SubjectCao();

            // No captured values are read; the no-argument lookups give the same path for every
            // matching URL.
            return rootFolder +
                    subjectCao.getCachedFolderRelativePath() +
                    "/" +
                    subjectCao.getName();
        } else {
            return null;
        }
    }
}
