/*
 * Maps the fixed current-version URL of the consumer kit to the version file in the wrapper cache
 * folder, and returns null for any other URL.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ConsumerKitWrapperCao;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class ConsumerKitWrapperVersion extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                "https://assets.example/consumer-kit/current_version",
                endpointUrl
        );
        if (arguments != null) {
            ConsumerKitWrapperCao consumerKitWrapperCao = new ConsumerKitWrapperCao();

            return rootFolder +
                    consumerKitWrapperCao.getCachedFolderRelativePath() +
                    "/" +
                    consumerKitWrapperCao.getName("version");
        } else {
            return null;
        }
    }
}
