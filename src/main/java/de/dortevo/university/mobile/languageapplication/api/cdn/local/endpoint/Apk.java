/*
 * Turns a release download URL ending in <version>.apk into a file path under the local release
 * cache. It returns null when the URL does not fit that shape.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ReleaseApkCao;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Apk extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The %s slot becomes a {*version} capture. The .apk suffix is added back when naming the
        // file, so version 1.2 gives the name input 1.2.apk.
        Map<String, String> arguments = HalMatcher.safeMap(
                "https://storage.example/releases/%s.apk".replace("%s", "{*version}"),
                endpointUrl
        );
        if (arguments != null) {
            ReleaseApkCao releaseApkCao = new ReleaseApkCao();

            return rootFolder +
                    releaseApkCao.getCachedFolderRelativePath() +
                    "/" +
                    releaseApkCao.getName(arguments.get("version") + ".apk");
        } else {
            return null;
        }
    }
}
