/*
 * Maps a chapters URL to a cached file keyed by its id capture, using the one-argument chapter
 * cache lookups. It returns null when the configured template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ChapterCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Chapters extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().chapters,
                endpointUrl
        );
        if (arguments != null) {
            ChapterCao chapterCao = new ChapterCao();

            return rootFolder +
                    chapterCao.getCachedFolderRelativePath(arguments.get("id")) +
                    "/" +
                    chapterCao.getName(arguments.get("id"));
        } else {
            return null;
        }
    }
}
