/*
 * Maps the fixed latest-release URL to the cached file for the latest version, and returns null
 * for any other URL.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ReleaseApkCao;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class ApkLatestVersion extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The template has no placeholders and nothing is read from the returned map; only its
        // null check matters.
        Map<String, String> arguments = HalMatcher.safeMap(
                "https://storage.example/releases/latest",
                endpointUrl
        );
        if (arguments != null) {
            ReleaseApkCao releaseApkCao = new ReleaseApkCao();

            return rootFolder +
                    releaseApkCao.getCachedFolderRelativePath() +
                    "/" +
                    releaseApkCao.getName("version");
        } else {
            return null;
        }
    }
}
