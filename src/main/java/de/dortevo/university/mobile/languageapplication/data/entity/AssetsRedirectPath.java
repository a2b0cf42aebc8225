package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * Where a classroom server fetches its assets from instead of the cloud, e.g. an FTP server;
 * see AssetsRedirectPaths for its text form.
 */
public class AssetsRedirectPath implements DataEntity {
    public final String protocol;
    public final String username;
    public final String password;
    public final String host;
    public final String port;
    public final String path;

    public AssetsRedirectPath(final String protocol, final String username, final String password, final String host, final String port, final String path) {
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.path = path;
    }
}
