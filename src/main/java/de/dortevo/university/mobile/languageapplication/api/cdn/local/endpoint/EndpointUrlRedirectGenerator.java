/*
 * Each subclass here turns an endpoint URL into a path under rootFolder, or returns null when the
 * URL is not one it handles.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

public abstract class EndpointUrlRedirectGenerator {
    public abstract String generateRedirectedUrl(String rootFolder, String endpointUrl);
}
