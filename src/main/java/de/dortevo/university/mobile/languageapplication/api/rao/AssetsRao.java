/*
 * Downloads remote assets in four ways: a HEAD request for the last-modified date, a download
 * decoded into a Bitmap, a JSON metadata request that is parsed and cached, and a download written
 * to a local file. The two binary downloads choose their URL the same way: the CdnRegister
 * redirect when it is non-null, otherwise the address returned by the inherited processor. Both
 * time the transfer and report it to Statistics twice, once in bytes and milliseconds and once in
 * megabytes and seconds. Metadata and HEAD requests go through the inherited getResponse helper,
 * while binary downloads open a plain URLConnection with 240000 ms (four-minute) timeouts.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.api.Statistics;
import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister;
import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestCodedFailedException;
import de.dortevo.university.mobile.languageapplication.api.map.AssetParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadStatistics;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class AssetsRao extends BaseRao {
    private final AssetsCao assetsCao;
    private final Context context;

    public AssetsRao(final AssetsCao assetsCao, final Context context) {
        super();

        this.assetsCao = assetsCao;
        this.context = context;
    }

    public AssetsRao() {
        this(
                Fi.get(AssetsCao.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Sends a HEAD request and parses the last-modified header with the HTTP date pattern.
     * Locale.US makes the parser expect English day and month names. Parsing throws if the header
     * is absent or does not match this pattern.
     */
    public Date assetLastModified(final String url) throws Exception {
        Response response = getResponse(new Request.Builder()
                .url(url)
                .head()
                .build());

        DateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.parse(response.header("last-modified"));
    }

    /**
     * Returns null when the decoder yields null, and in that case no statistics are recorded. The
     * stream is closed in finally, and any failure propagates unchanged to the caller.
     */
    public Bitmap fetchAsset(final String url) throws Exception {
        Bitmap out = null;
        InputStream inputStream = null;
        String base;

        try {
            long startTime = System.currentTimeMillis();
            String actual = CdnRegister.generateRedirectedUrl(url);
            Rafter.N("AssetsRao", "fetchAsset", "Generated redirect Url " + actual + " from original one " + url, true);
            if (actual != null) {
                base = actual;
            } else {
                base = processor.url(url);
            }

            java.net.URLConnection conn = new java.net.URL(base).openConnection();
            conn.setConnectTimeout(240000);
            conn.setReadTimeout(240000);
            inputStream = conn.getInputStream();

            // SVG detection looks at the original url, not at base. An SVG is decoded as SVG when
            // the address was left unchanged or when the CDN redirect supplied the address. When
            // only processor.url changed the address, the response is decoded as a bitmap instead.
            if (Assets.isSvg(url)) {
                if (url.equals(base)) {
                    out = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromSVG(inputStream, context);
                } else {
                    if (actual != null) {
                        out = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromSVG(inputStream, context);
                    } else {
                        out = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromBitmap(inputStream, context);
                    }
                }
            } else {
                out = de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromBitmap(inputStream, context);
            }

            if (out != null) {
                long endTime = System.currentTimeMillis();

                // Size is the byte count of the decoded bitmap, not the number of bytes
                // transferred. Example: 2097152 bytes in 500 ms gives downSize 2.00, timeFactor
                // 0.50, 4194.30 b/ms and stats 4.19. An elapsed time of 0 makes the float
                // divisions return Infinity or NaN rather than throw.
                float size = out.getByteCount();
                float time = endTime - startTime;
                float timeFactor = time / 1000f;
                float downSize = size / 1024 / 1024;

                float stats = size / time / 1000f;

                Rafter.N("AssetsRao", "fetchAsset", String.format(
                        Locale.ROOT,
                        "Request Executed for %.2fmb (%.2fb) / %.2fs (%.2fms) = %.2fmb/s (%.2fb/ms)",
                        downSize,
                        size,
                        timeFactor,
                        time,
                        stats,
                        size / time
                ), true);

                Statistics.setBitmap(
                        new DownloadStatistics(size, time, size / time),
                        new DownloadStatistics(downSize, timeFactor, stats)
                );
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        Rafter.N("AssetsRao", "fetchAsset", "Request Executed for " + base + " results as " + out, true);
        return out;
    }

    /**
     * The raw response text is cached under the parsed asset id only after parsing succeeds, so a
     * malformed body leaves the cache untouched.
     */
    public Asset fetchAssetData(final String url) throws Exception {
        String asStringData = getResponseString(getResponse(new Request.Builder()
                .url(url)
                .build()));

        JSONObject data = new JSONObject(asStringData);

        Asset asset = new AssetParser().parse(data);
        assetsCao.cache(asStringData, asset.id);

        return asset;
    }

    /**
     * Copies the download to a temporary name and then renames it onto the final path, so the
     * final path only ever receives a fully copied file. Returns that final path.
     */
    public String persistAsset(final String url) throws Exception {
        String out = null;
        final String path = Assets.offlineAssetPath(url);
        final String pathTemp = path + "__download_in_progress__";
        InputStream inputStream = null;
        BufferedInputStream in = null;
        FileOutputStream outputStream = null;
        // Stays -1 when the connection is not HTTP or when the status could not be read. Its value
        // is attached to any failure through RequestCodedFailedException.
        int code = -1;
        String base;

        try {
            long startTime = System.currentTimeMillis();
            String actual = CdnRegister.generateRedirectedUrl(url);
            Rafter.N("AssetsRao", "persistAsset", "Generated redirect Url " + actual + " from original one " + url, true);
            if (actual != null) {
                base = actual;
            } else {
                base = processor.url(url);
            }

            URLConnection urlConnection = new URL(base).openConnection();
            urlConnection.setConnectTimeout(240000);
            urlConnection.setReadTimeout(240000);
            if (urlConnection instanceof HttpURLConnection) {
                // The status is read before getInputStream, so the code is already recorded if
                // getInputStream then throws for an error status.
                code = ((HttpURLConnection) urlConnection).getResponseCode();
            }

            inputStream = urlConnection.getInputStream();
            in = new BufferedInputStream(inputStream);
            outputStream = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(context, pathTemp);

            IOUtils.copy(in, outputStream);
            outputStream.flush();

            File tempFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, pathTemp);
            File destinationFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);
            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            if (tempFile.renameTo(destinationFile)) {
                long endTime = System.currentTimeMillis();

                float size = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path).length();
                float time = endTime - startTime;
                float timeFactor = time / 1000f;
                float downSize = size / 1024 / 1024;

                float stats = size / time / 1000f;

                Rafter.N("AssetsRao", "persistAsset", String.format(
                        Locale.ROOT,
                        "Request Executed for %.2fmb (%.2fb) / %.2fs (%.2fms) = %.2fmb/s (%.2fb/ms)",
                        downSize,
                        size,
                        timeFactor,
                        time,
                        stats,
                        size / time
                ), true);

                // Only downloads larger than 10000 bytes are reported to Statistics; smaller ones
                // are only logged.
                if (size > 10000) {
                    Statistics.setBinary(
                            new DownloadStatistics(size, time, size / time),
                            new DownloadStatistics(downSize, timeFactor, stats)
                    );
                }

                out = path;
            } else {
                // A failed rename is thrown here and, like every other failure in the try block,
                // is rewrapped below together with the status code.
                throw new IOException("cannot rename " + pathTemp + " to " + path);
            }
        } catch (Exception e) {
            throw new RequestCodedFailedException(code, e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (in != null) {
                in.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }

            // After a successful rename the temporary file no longer exists, so this step only
            // removes leftovers from a failed copy or a failed rename.
            File tempFile = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, pathTemp);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        Rafter.N("AssetsRao", "persistAsset", "Request Executed for " + base + " results as " + out, true);
        return out;
    }
}
