/*
 * Maps the fixed keyboard list URL to one cached file, and returns null for any other URL.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.KeyboardsCao;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class Keyboards extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The template is a fixed literal with no placeholders, so only the null check of the
        // result matters.
        Map<String, String> arguments = HalMatcher.safeMap(
                "https://keyboard-app.example/keyboard/all",
                endpointUrl
        );
        if (arguments != null) {
            KeyboardsCao keyboardsCao = new KeyboardsCao();

            return rootFolder +
                    keyboardsCao.getCachedFolderRelativePath() +
                    "/" +
                    keyboardsCao.getName();
        } else {
            return null;
        }
    }
}
