/*
 * Gives each instance one FTPClient and manages its session. connect logs in with an
 * AssetsRedirectPath and remembers that configuration. A later call with a matching configuration
 * reuses the open session, while a different configuration causes a disconnect and a fresh login.
 * I/O errors are caught and turned into false results. They are reported through
 * CrashlyticsManager unless Settings.disableFaoExceptionReporting is set.
 */
package de.dortevo.university.mobile.languageapplication.api.fao;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;
import de.dortevo.university.mobile.languageapplication.data.tools.AssetsRedirectPaths;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jalvavo.instancefactory.Fi;

public abstract class BaseFao {
    private final CrashlyticsManager crashlyticsManager;

    /**
     * Created once in the constructor through the overridable initializeFtpClient. An override
     * therefore runs before any subclass fields are assigned.
     */
    protected final FTPClient ftpClient;

    /**
     * Set only after a successful login and cleared by disconnect. isConnected(configuration)
     * compares against this value.
     */
    protected AssetsRedirectPath configuration;

    public BaseFao(final CrashlyticsManager crashlyticsManager) {
        this.crashlyticsManager = crashlyticsManager;

        ftpClient = initializeFtpClient();
    }

    public BaseFao() {
        this(Fi.get(CrashlyticsManager.class));
    }

    protected FTPClient initializeFtpClient() {
        return new FTPClient();
    }

    protected FTPClient getFtpClient() {
        return ftpClient;
    }

    protected boolean connect(final AssetsRedirectPath configuration) {
        if (isConnected(configuration)) {
            return true;
        }
        // Any session open for a different configuration is closed before the shared client is
        // reused.
        disconnect();

        try {
            FTPClient ftpClient;

            ftpClient = getFtpClient();
            // 240000 ms is a four-minute connect timeout.
            ftpClient.setConnectTimeout(240000);
            // The port is stored as text. Integer.parseInt throws NumberFormatException on
            // non-numeric text, which the IOException handler below does not catch, so it reaches
            // the caller.
            ftpClient.connect(
                configuration.host,
                Integer.parseInt(configuration.port)
            );
            if (ftpClient.login(configuration.username, configuration.password)) {
                // Binary mode keeps file bytes unchanged. Passive mode makes the client open the
                // data connections to the server.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();

                this.configuration = configuration;

                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            logException(e, "BaseFao::connect");
            return false;
        }
    }

    /**
     * Returns true only when there was an open connection to close.
     */
    protected boolean disconnect() {
        if (isConnected()) {
            FTPClient ftpClient = getFtpClient();

            // Logout and disconnect sit in separate try blocks, so a failed logout still closes
            // the socket and the configuration is still cleared.
            try {
                ftpClient.logout();
            } catch (IOException e) {
                logException(e, "BaseFao::disconnect");
            }

            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                logException(e, "BaseFao::disconnect");
            }

            configuration = null;

            return true;
        } else {
            return false;
        }
    }

    protected boolean isConnected() {
        return ftpClient.isConnected();
    }

    protected boolean isConnected(final AssetsRedirectPath configuration) {
        return isConnected() && AssetsRedirectPaths.match(this.configuration, configuration);
    }

    protected void logException(final Throwable throwable, final String ... message) {
        if (!Settings.disableFaoExceptionReporting) {
            crashlyticsManager.logException(throwable, message);
        }
    }
}
