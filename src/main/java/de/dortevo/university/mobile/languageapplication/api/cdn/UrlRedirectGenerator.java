/*
 * Maps a URL to a redirected one, or null when the implementation does not handle it.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn;

public interface UrlRedirectGenerator
{
    String generateRedirectedUrl(final String url);
}
