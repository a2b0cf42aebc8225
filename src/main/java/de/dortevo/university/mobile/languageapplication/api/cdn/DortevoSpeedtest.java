/*
 * Rewrites download URLs to point at a fixed mirror domain. URLs ending in "/offlinebundle" are
 * first resolved over the network so that any redirect is followed, and ".zip" URLs are rewritten
 * directly. Any other URL yields null, meaning no redirect.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn;

import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import java.net.URL;
import java.net.URLConnection;

public class DortevoSpeedtest implements UrlRedirectGenerator
{
    public static final String DOMAIN = "https://cdn-mirror.example/media";

    @Override
    public String generateRedirectedUrl(final String url)
    {
        // The suffix checks are exclusive; a URL matching neither returns null.
        if (url.endsWith("/offlinebundle"))
        {
            return this.generateOfflineBundleUrl(url);
        }
        if (url.endsWith(".zip"))
        {
            return this.generateZipUrl(url);
        }

        return null;
    }

    /**
     * Connects and closes the input stream only to learn the final URL after redirects, which
     * getURL reports. Any failure, including network errors, yields null.
     */
    private String generateOfflineBundleUrl(final String url)
    {
        try
        {
            URL theUrl = new URL(url);
            URLConnection connection = theUrl.openConnection();
            connection.connect();
            connection.getInputStream().close();
            return ApiEndpoints.replaceProtocolAndDomain(DortevoSpeedtest.DOMAIN, connection.getURL().toString());
        }
        catch (Throwable tr)
        {
            return null;
        }
    }

    private String generateZipUrl(final String url)
    {
        return ApiEndpoints.replaceProtocolAndDomain(DortevoSpeedtest.DOMAIN, url);
    }
}
