/*
 * Immutable description of a server, all kept as given: its URL, the application version code and
 * name, the HTTP server name and version, and a logo string.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class SpotServer implements DataEntity {

    public final String url;

    /**
     * The version code is a String, so any comparison is textual unless the caller parses it.
     */
    public final String applicationVersionCode;

    public final String applicationVersionName;

    public final String httpServerVersion;

    public final String httpServerName;

    public final String logo;

    public SpotServer(
            final String url,
            final String applicationVersionCode,
            final String applicationVersionName,
            final String httpServerVersion,
            final String httpServerName,
            final String logo) {

        this.url = url;
        this.applicationVersionCode = applicationVersionCode;
        this.applicationVersionName = applicationVersionName;
        this.httpServerVersion = httpServerVersion;
        this.httpServerName = httpServerName;
        this.logo = logo;
    }
}
