/*
 * Constants for the local content host: scheme, port and the verify and content paths.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local;

public final class LocalCdn
{
    public static final String PROTOCOL = "http";
    public static final int PORT = 8181;
    public static final String VERIFY = "/verify.json";
    public static final String CONTENT = "/content";

    private LocalCdn()
    {
    }
}
