/*
 * Maps a URL ending in .mp3 or .wav to its offline asset path under the root folder; any other URL
 * gives null.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public class Audios extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The suffix test is case-sensitive, so .MP3 is not matched. A null endpointUrl throws
        // here, outside the try.
        if (endpointUrl.endsWith(".mp3") || endpointUrl.endsWith(".wav")) {
            try {
                return rootFolder +
                        "/" +
                        de.dortevo.university.mobile.languageapplication.data.tools.Assets.offlineAssetPath(endpointUrl);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
