/*
 * Keeps one process-wide URL redirect generator in a static slot that callers register, replace or
 * clear. Lookups delegate to it.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn;

public class CdnRegister
{
    /**
     * Shared by all callers; registering again replaces the previous generator.
     */
    private static UrlRedirectGenerator urlGenerator = null;

    private CdnRegister()
    {
    }

    public static void registerUrlRedirectGenerator(final UrlRedirectGenerator urlGenerator)
    {
        CdnRegister.urlGenerator = urlGenerator;
    }

    public static void unregisterUrlRedirectGenerator()
    {
        CdnRegister.urlGenerator = null;
    }

    /**
     * Returns null when no generator is registered, and also when the registered one declines the
     * URL.
     */
    public static String generateRedirectedUrl(final String url)
    {
        UrlRedirectGenerator urlGenerator = CdnRegister.urlGenerator;
        if (urlGenerator != null)
        {
            return urlGenerator.generateRedirectedUrl(url);
        }

        return null;
    }

    public static boolean isCdnRegistered()
    {
        return CdnRegister.urlGenerator != null;
    }
}
