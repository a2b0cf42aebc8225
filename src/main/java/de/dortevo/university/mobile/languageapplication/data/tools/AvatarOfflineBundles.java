/*
 * Derives where an avatar bundle's unzipped SVG assets live on disk, and formats prices as grouped
 * whole numbers without a currency symbol.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AvatarOfflineBundles {
  public static final String TYPE_AVATAR = "AVATAR";
  public static final String TYPE_MINI_AVATAR = "MINI_AVATAR";
  public static final String TYPE_ROOM = "ROOM";
  public static final int NOT_SET = 0;

  private AvatarOfflineBundles() {
  }

  public static String offlineAssetPath(String url) throws Exception {
    URI uri = new URI(url.replaceAll("\\.zip", "").replaceAll(" ", "_"));
    String path = uri.getPath();

    return "/unzipped_cache" + path.replaceAll("/", "_") + "/assets/";
  }

  /**
   * Example: that bundle with assetId 42 gives "/unzipped_cache_b_x/assets/42.svg"; any parse
   * failure, including a null URL, returns null.
   */
  public static String getOfflinePath(String bundleUrl, long assetId) {
    try {
      String prefix = AvatarOfflineBundles.offlineAssetPath(bundleUrl);

      return prefix + assetId + ".svg";
    } catch (Exception e) {
      return null;
    }
  }

  public static String formatPrice(double price) {
    DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(
        Locale.getDefault()
    );

    // Rounds to whole units with DecimalFormat's default HALF_EVEN mode, e.g. 1234.5 in a US
    // locale gives "1,234".
    numberFormat.setMaximumFractionDigits(0);

    DecimalFormatSymbols decimalFormatSymbols = numberFormat.getDecimalFormatSymbols();

    decimalFormatSymbols.setCurrencySymbol("");
    numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);

    // Strips the non-breaking spaces that some locales place between the number and the now-empty
    // symbol.
    return numberFormat.format(price).replaceAll("\u00A0", "").trim();
  }
}
