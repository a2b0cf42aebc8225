/*
 * Maps URLs built from the configured avatar offline bundle endpoint to a single cached metadata
 * file, or returns null when they do not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.AvatarOfflineBundleCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class AvatarOfflineBundle extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().avatarOfflineBundle + "{*rest}",
                endpointUrl
        );
        if (arguments != null) {
            AvatarOfflineBundleCao avatarOfflineBundleCao = new AvatarOfflineBundleCao();

            return rootFolder +
                    avatarOfflineBundleCao.getCachedFolderRelativePath() +
                    "/" +
                    avatarOfflineBundleCao.getName("metadata");
        } else {
            return null;
        }
    }
}
