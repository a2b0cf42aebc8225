/*
 * Maps a single-subject URL to the cached file for its id capture, or returns null when the URL
 * does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.SubjectCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Subject extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().subject,
                endpointUrl
        );
        if (arguments != null) {
            SubjectCao subjectCao = new SubjectCao();

            // The id-taking forms of the subject cache lookups are used here, while Subjects calls
            // the no-argument forms of the same class.
            return rootFolder +
                    subjectCao.getCachedFolderRelativePath(arguments.get("id")) +
                    "/" +
                    subjectCao.getName(arguments.get("id"));
        } else {
            return null;
        }
    }
}
