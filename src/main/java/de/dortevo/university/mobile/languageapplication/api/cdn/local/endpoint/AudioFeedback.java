/*
 * Maps an audio-feedback URL to a cached file chosen by its languageCode and audioFeedbackType
 * captures. It returns null when the configured template does not match.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import de.dortevo.university.mobile.languageapplication.cache.cao.AudioFeedbackCao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public class AudioFeedback extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        Map<String, String> arguments = HalMatcher.safeMap(
                ApiEndpoints.getApiEndpoints().feedbackAudio,
                endpointUrl
        );
        if (arguments != null) {
            AudioFeedbackCao audioFeedbackCao = new AudioFeedbackCao();

            // languageCode is used twice: once alone for the folder, and once with
            // audioFeedbackType for the name. So two URLs that differ only in feedback type land
            // in the same folder under different names.
            return rootFolder +
                    audioFeedbackCao.getCachedFolderRelativePath(arguments.get("languageCode")) +
                    "/" +
                    audioFeedbackCao.getName(arguments.get("languageCode"), arguments.get("audioFeedbackType"));
        } else {
            return null;
        }
    }
}
