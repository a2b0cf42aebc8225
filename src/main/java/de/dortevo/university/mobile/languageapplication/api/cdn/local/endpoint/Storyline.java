/*
 * Maps a storyline URL to the cached file for its id capture, or returns null when the configured
 * template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.StorylineCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Storyline extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().storyline,
                endpointUrl
        );
        if (arguments != null) {
            StorylineCao storylineCao = new StorylineCao();

            return rootFolder +
                    storylineCao.getCachedFolderRelativePath(arguments.get("id")) +
                    "/" +
                    storylineCao.getName(arguments.get("id"));
        } else {
            return null;
        }
    }
}
