/*
 * Maps asset URLs to flat file names in the app's files directory and back, formats byte counts,
 * and classifies URLs by extension and assets by type string. offlineAssetPath flattens a URL path
 * by turning slashes into underscores, and reverseOfflineAssetPath turns underscores back into
 * slashes. Underscores or spaces in the original path therefore also come back as slashes.
 * getFilesAbsolutePath resolves the flat name against Context.getFilesDir, so the location follows
 * the external-storage setting.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;

import java.net.URI;
import java.util.Locale;

public final class Assets {
  public static final String TYPE_AUDIO = "AUDIO";
  public static final String TYPE_IMAGE = "IMAGE";
  public static final String TYPE_ZIP = "ZIP";

  public static final String EXTENSION_HTML = ".html";
  public static final String EXTENSION_MP3 = ".mp3";
  public static final String EXTENSION_SVG = ".svg";
  public static final String EXTENSION_PNG = ".png";
  public static final String EXTENSION_JPG = ".jpg";
  public static final String EXTENSION_JPEG = ".jpeg";
  public static final String EXTENSION_ZIP = ".zip";
  public static final String EXTENSION_TAR_GZ = ".tar.gz";
  public static final String EXTENSION_PDF = ".pdf";
  public static final String EXTENSION_MP4 = ".mp4";
  public static final String EXTENSION_WAV = ".wav";
  public static final String EXTENSION_WEBP = ".webp";
  public static final String CONTENT_TYPE_JSON = "application/json";
  public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
  public static final String CONTENT_TYPE_PNG = "image/png";
  public static final String CONTENT_TYPE_MP3 = "audio/mpeg";
  public static final String CONTENT_TYPE_WAV = "audio/wav";
  public static final String CONTENT_TYPE_SVG = "image/svg+xml";
  public static final String CONTENT_TYPE_JPEG = "image/jpeg";
  public static final String ASSETS_NEEDLE = "/assets/";

  public static final String NO_SPACE_LEFT_ON_DEVICE = "write failed: ENOSPC (No space left on device)";

  private Assets() {
  }

  public static String offlineAssetPath(String url) throws Exception {
    URI uri = new URI(url.replaceAll(" ", "_"));
    String path = uri.getPath();

    return "cache" + path.replaceAll("/", "_");
  }

  public static String getFilesAbsolutePath(android.content.Context context, String url) throws Exception {
    return Context.getFilesDir(context).getAbsolutePath() + "/" + offlineAssetPath(url);
  }

  public static String reverseOfflineAssetPath(String assetPath) {
    return assetPath.replace("cache", "").replaceAll("_", "/");
  }

  /**
   * Example: "cache_a_b_c.mp3" reverses to "/a/b/c.mp3" and gets a leading '%' wildcard, giving
   * "%/a/b/c.mp3".
   */
  public static String reversedOfflineAssetPathMask(String assetPath) {
    return "%" + reverseOfflineAssetPath(assetPath);
  }

  /**
   * The exponent is the index of the highest set bit divided by 10, which picks the unit. For
   * 1536, the highest bit is 10, so exp is 1 and the result is "1.5 KB". Index 0 of the unit
   * string is never used because values under 1024 return early, and negative values take that
   * early branch too. The decimal separator follows the default locale.
   */
  public static String humanReadableFileSize(long bytes) {
    if (bytes < 1024) return bytes + " B";
    int exp = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
    return String.format(
        Locale.getDefault(),
        "%.1f %sB",
        (double) bytes / (1L << (exp * 10)),
        " KMGTPE".charAt(exp)
    );
  }

  /**
   * These extension checks are case-sensitive suffix tests on the whole string, so "x.ZIP" or
   * "x.zip?v=1" doesn't match; each returns false for null.
   */
  public static boolean isZip(String url) {
    return url != null && url.endsWith(EXTENSION_ZIP);
  }

  public static boolean isArchive(String url) {
    return url != null && (url.endsWith(EXTENSION_ZIP) || url.endsWith(EXTENSION_TAR_GZ));
  }

  public static boolean isPdf(String url) {
    return url != null && url.endsWith(EXTENSION_PDF);
  }

  public static boolean isMP3(String url) {
    return url != null && url.endsWith(EXTENSION_MP3);
  }

  public static boolean isWav(String url) {
    return url != null && url.endsWith(EXTENSION_WAV);
  }

  public static boolean isMP4(String url) {
    return url != null && url.endsWith(EXTENSION_MP4);
  }

  public static boolean isHtml(String url) {
    return url != null && url.endsWith(EXTENSION_HTML);
  }

  public static boolean isSvg(String url) {
    return url != null && url.endsWith(EXTENSION_SVG);
  }

  public static boolean isJpeg(String url) {
    return url != null && (url.endsWith(EXTENSION_JPG) || url.endsWith(EXTENSION_JPEG));
  }

  public static boolean isPng(String url) {
    return url != null && url.endsWith(EXTENSION_PNG);
  }

  public static boolean isWebp(String url) {
    return url != null && url.endsWith(EXTENSION_WEBP);
  }

  public static boolean isAsset(String assetUrl) {
    return assetUrl != null && assetUrl.contains(ASSETS_NEEDLE);
  }

  /**
   * A null asset gives false, but a null type field throws.
   */
  public static boolean isAudio(Asset asset) {
    return asset != null && asset.type.equals(TYPE_AUDIO);
  }

  public static boolean isImage(Asset asset) {
    return asset != null && asset.type.equals(TYPE_IMAGE);
  }
}
