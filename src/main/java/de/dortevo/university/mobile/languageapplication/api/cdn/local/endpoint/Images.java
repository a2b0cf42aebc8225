/*
 * Maps a URL ending in .png, .svg, .jpg or .jpeg to its offline asset path under the root folder,
 * and returns null otherwise.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public class Images extends EndpointUrlRedirectGenerator {
    @Override
    public String generateRedirectedUrl(String rootFolder, String endpointUrl) {
        // The suffix checks are case-sensitive and leave out other formats such as .gif. A null
        // URL throws here, before the try.
        if (endpointUrl.endsWith(".png") || endpointUrl.endsWith(".svg") || endpointUrl.endsWith(".jpg") || endpointUrl.endsWith(".jpeg")) {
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
