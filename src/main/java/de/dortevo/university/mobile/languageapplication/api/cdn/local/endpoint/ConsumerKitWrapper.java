/*
 * Maps a versioned consumer-kit wrapper zip URL to a file in the wrapper cache folder, or returns
 * null when the URL does not fit.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ConsumerKitWrapperCao;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class ConsumerKitWrapper extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                "https://static-assets.example/consumer-kit/consumer-kit-wrapper-%s.zip".replace("%s", "{*version}"),
                endpointUrl
        );
        if (arguments != null) {
            ConsumerKitWrapperCao consumerKitWrapperCao = new ConsumerKitWrapperCao();

            return rootFolder +
                    consumerKitWrapperCao.getCachedFolderRelativePath() +
                    "/" +
                    consumerKitWrapperCao.getName(arguments.get("version") + ".zip");
        } else {
            return null;
        }
    }
}
