/*
 * Maps a game-packs URL with a trailing page-size segment to one cached file, or returns null when
 * the URL does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.GamePacksCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class GamePacks extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().gamePacks + "/{@pageSize}",
                endpointUrl
        );
        if (arguments != null) {
            GamePacksCao gamePacksCao = new GamePacksCao();

            return rootFolder +
                    gamePacksCao.getCachedFolderRelativePath() +
                    "/" +
                    gamePacksCao.getName();
        } else {
            return null;
        }
    }
}
