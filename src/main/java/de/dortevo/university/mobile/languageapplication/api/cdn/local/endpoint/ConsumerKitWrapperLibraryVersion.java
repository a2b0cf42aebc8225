/*
 * Maps URLs built from the configured active consumer-kit wrapper endpoint to the library_version
 * file in the wrapper cache folder, or returns null otherwise.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.ConsumerKitWrapperCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class ConsumerKitWrapperLibraryVersion extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().consumerKitWrapperActive + "{*rest}",
                endpointUrl
        );
        if (arguments != null) {
            ConsumerKitWrapperCao consumerKitWrapperCao = new ConsumerKitWrapperCao();

            return rootFolder +
                    consumerKitWrapperCao.getCachedFolderRelativePath() +
                    "/" +
                    consumerKitWrapperCao.getName("library_version");
        } else {
            return null;
        }
    }
}
