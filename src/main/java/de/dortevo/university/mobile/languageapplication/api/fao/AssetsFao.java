/*
 * Reads assets from an FTP server described by an AssetsRedirectPath. It can list a directory,
 * decode a remote file into a Bitmap, or download a file into app-private storage. Each public
 * method first calls the inherited connect, which reuses the shared FTPClient when it is already
 * logged in with a matching configuration. When connecting fails, the method returns null without
 * talking to the server again. Remote paths are the configuration's base path plus the URL with
 * its protocol and domain removed. Downloads are written to a temporary file that is renamed to
 * the final name only after the transfer succeeds.
 */
package de.dortevo.university.mobile.languageapplication.api.fao;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.jalvavo.instancefactory.Fi;

public class AssetsFao extends BaseFao {
    private final Context context;

    /**
     * The context is used by the image decoders and by the helpers that open and locate files in
     * app storage.
     */
    public AssetsFao(final Context context) {
        this.context = context;
    }

    public AssetsFao() {
        this(Fi.get(ApplicationContext.class));
    }

    /**
     * Returns only the bare entry names under configuration.path + path, not full paths. A null
     * result means connecting or logging in failed, not that the directory is empty.
     */
    public List<String> listAssets(final String path, final AssetsRedirectPath configuration) throws Exception {
        if (!connect(configuration)) {
            return null;
        }

        FTPClient ftpClient = getFtpClient();
        FTPFile[] files = ftpClient.listFiles(configuration.path + path);

        List<String> listFiles = new ArrayList<String>();
        for (FTPFile file : files) {
            listFiles.add(file.getName());
        }

        return listFiles;
    }

    public Bitmap fetchAsset(final String url, final AssetsRedirectPath configuration) throws Exception {
        if (!connect(configuration)) {
            return null;
        }

        FTPClient ftpClient = null;
        InputStream stream = null;
        String srcFilePath;
        Bitmap bitmap;

        // Only the relative part of the URL is used; it is resolved against the configuration's
        // base path below.
        String relativeUrl = ApiEndpoints.replaceProtocolAndDomain("", url);
        Assets.offlineAssetPath(url);

        try {
            ftpClient = getFtpClient();

            srcFilePath = configuration.path + relativeUrl;
            srcFilePath = ApiEndpoints.normalizePathDelimiters(srcFilePath);

            // retrieveFileStream leaves the FTP transfer open. Its final reply must be read with
            // completePendingCommand after the stream is closed, or later commands on the shared
            // client will read the wrong reply.
            stream = ftpClient.retrieveFileStream(srcFilePath);

            // The URL alone decides whether the bytes go to the SVG decoder or the ordinary bitmap
            // decoder.
            if (Assets.isSvg(url)) {
                bitmap = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromSVG(stream, context);
            } else {
                bitmap = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromBitmap(stream, context);
            }
        } finally {
            // completePendingCommand runs only when a stream was actually opened, because with no
            // transfer in progress there is no pending reply to consume.
            if (stream != null) {
                stream.close();
                ftpClient.completePendingCommand();
            }
        }

        Rafter.N(
            "AssetsFao",
            "fetchAsset",
            "Request Executed for " + srcFilePath + " results as " + bitmap,
            true
        );

        return bitmap;
    }

    /**
     * Returns the local file name of the downloaded asset. It returns null when connecting fails
     * or when retrieveFile reports that the transfer failed.
     */
    public String persistAsset(String url, final AssetsRedirectPath configuration) throws Exception {
        if (!connect(configuration)) {
            return null;
        }

        FTPClient ftpClient;
        BufferedOutputStream stream = null;
        String path;
        String relativeUrl;
        String srcFilePath;
        String offlineAssetPath;
        String offlineAssetPathTemp;

        relativeUrl = ApiEndpoints.replaceProtocolAndDomain("", url);
        offlineAssetPath = Assets.offlineAssetPath(url);
        // The suffix keeps a partial download from ever appearing under the final name. For
        // example, "x.png" is first written as "x.png__download_in_progress__".
        offlineAssetPathTemp = offlineAssetPath + "__download_in_progress__";

        try {
            ftpClient = getFtpClient();

            stream = new BufferedOutputStream(de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(
                context,
                offlineAssetPathTemp
            ));

            srcFilePath = configuration.path + relativeUrl;
            srcFilePath = ApiEndpoints.normalizePathDelimiters(srcFilePath);

            if (ftpClient.retrieveFile(srcFilePath, stream)) {
                // Flushing pushes the buffered bytes into the temp file before it is renamed,
                // while the stream is still open.
                stream.flush();

                File tempFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(
                    context,
                    offlineAssetPathTemp
                );
                File targetFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(
                    context,
                    offlineAssetPath
                );

                // The existing target is deleted first because File.renameTo is not guaranteed to
                // replace a file that already exists.
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                // If the rename fails, an IOException is thrown. The finally block then deletes
                // the temp file, so nothing half-named is left behind.
                if (!tempFile.renameTo(targetFile)) {
                    throw new IOException("cannot rename " + offlineAssetPathTemp + " to " + offlineAssetPath);
                }

                path = offlineAssetPath;
            } else {
                path = null;
            }
        } finally {
            if (stream != null) {
                stream.close();
            }

            // After a successful rename the temp name no longer exists, so this does nothing.
            // After a failed or aborted transfer it removes the partial file.
            File tempFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(
                context,
                offlineAssetPathTemp
            );

            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        Rafter.N(
            "AssetsFao",
            "persistAsset",
            "Request Executed for " + srcFilePath + " results as " + offlineAssetPath,
            true
        );

        return path;
    }
}
