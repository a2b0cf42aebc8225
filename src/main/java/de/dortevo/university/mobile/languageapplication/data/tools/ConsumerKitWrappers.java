/*
 * Builds the download URL of a consumer kit wrapper archive from a version string, and defines tag
 * constants.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class ConsumerKitWrappers {
  public static final String TAG_PUBLIC = "public";
  public static final String TAG_EXPERIMENTAL = "experimental";

  private ConsumerKitWrappers() {
  }

  public static String getUrl(String version) {
    if(version == null)
      return null;

    // The version is inserted verbatim, e.g. "1.2" gives "consumer-kit-wrapper-1.2.zip"; a null
    // version gives null.
    return String.format("https://static-assets.example/consumer-kit/consumer-kit-wrapper-%s.zip", version);
  }
}
