/*
 * Maps a single-chapter URL to a cached file chosen by its id capture, or returns null when the
 * configured chapter template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ChapterCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Chapter extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().chapter,
                endpointUrl
        );
        if (arguments != null) {
            ChapterCao chapterCao = new ChapterCao();

            return rootFolder +
                    chapterCao.getCachedFolderRelativePath(arguments.get("id"), null) +
                    "/" +
                    chapterCao.getName(arguments.get("id"), null);
        } else {
            return null;
        }
    }
}
