/*
 * Builds URLs for a local content host and redirects requests to it. The constructor fixes the
 * content base URL for one host and takes a list of endpoint generators from Factory.
 * generateRedirectedUrl asks each generator in list order and returns the first non-null result,
 * or null if none handles the URL.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local;

import de.dortevo.university.mobile.languageapplication.api.cdn.Debug;
import de.dortevo.university.mobile.languageapplication.api.cdn.UrlRedirectGenerator;
import de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint.EndpointUrlRedirectGenerator;
import de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint.Factory;

import java.util.List;

public class LocalCdnGenerator implements UrlRedirectGenerator
{
    private final List<EndpointUrlRedirectGenerator> endpointUrlRedirectGenerators;

    public static String getVerify(final String domain)
    {
        return LocalCdn.PROTOCOL + "://" + domain + ":" + LocalCdn.PORT + LocalCdn.VERIFY;
    }

    public static String getContent(final String domain)
    {
        return LocalCdn.PROTOCOL + "://" + domain + ":" + LocalCdn.PORT + LocalCdn.CONTENT;
    }

    public final String content;

    public LocalCdnGenerator(String domain)
    {
        this.endpointUrlRedirectGenerators = Factory.generate();

        this.content = LocalCdnGenerator.getContent(domain);
    }

    @Override
    public String generateRedirectedUrl(final String url)
    {
        String redirectedUrl;

        for (final EndpointUrlRedirectGenerator endpointUrlRedirectGenerator : this.endpointUrlRedirectGenerators)
        {
            // List order decides which generator wins when more than one could handle a URL.
            if ((redirectedUrl = endpointUrlRedirectGenerator.generateRedirectedUrl(this.content, url)) != null)
            {
                return redirectedUrl;
            }

            // Runs once for each generator that returns null, not once per URL.
            Debug.toastUnhandledUrl(url);
        }

        return null;
    }
}
