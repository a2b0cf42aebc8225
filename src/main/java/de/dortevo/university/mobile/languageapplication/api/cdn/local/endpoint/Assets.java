/*
 * Resolves an assets URL that carries a numeric id to a file inside the cached.requests folder, or
 * returns null when the configured assets template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Assets extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().assets,
                endpointUrl
        );
        if (arguments != null) {
            AssetsCao assetsCao = new AssetsCao();

            // The folder is built here from a fixed /cached.requests/ prefix plus the cache's
            // relative path, rather than taken whole from the cache object.
            String cachedFolderRelativePath = "/cached.requests/" + assetsCao.getRelativePath();

            return rootFolder +
                    cachedFolderRelativePath +
                    "/" +
                    assetsCao.getName(Long.parseLong(arguments.get("id")));
        } else {
            return null;
        }
    }
}
