/*
 * Holds one process-wide endpoint configuration object behind static accessors, and moves API URLs
 * onto another base URL. replaceProtocolAndDomain first tries getRootApiPath, which strips the
 * configured root prefix. It falls back to extracting the URI path only when that prefix is
 * absent.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.Settings;

import java.net.URI;

public class ApiEndpoints {
  /**
   * Static and unsynchronized; null until setApiEndpoints is called.
   */
  private static de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints apiEndpoints;

  private ApiEndpoints() {
  }

  public static void setApiEndpoints(de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints apiEndpoints) {
    ApiEndpoints.apiEndpoints = apiEndpoints;
  }

  public static de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints getApiEndpoints() {
    return apiEndpoints;
  }

  /**
   * Removes every occurrence of Settings.rootApiEndpoint; returns null when the URL is null or
   * doesn't contain it.
   */
  public static String getRootApiPath(String url) {
    if (url == null) {
      return null;
    }

    if (url.contains(Settings.rootApiEndpoint)) {
      return url.replace(Settings.rootApiEndpoint, "");
    }

    return null;
  }

  public static String replaceProtocolAndDomain(String defaultApiEndpoint, String apiPath) {
    String rootApiPath = getRootApiPath(apiPath);

    if (rootApiPath != null) {
      return defaultApiEndpoint + rootApiPath;
    }

    // Try to extract path.
    try {
      // Only getPath() is kept, so any query or fragment of apiPath is dropped; if parsing throws,
      // apiPath comes back unchanged.
      URI apiUri = new URI(apiPath);

      return defaultApiEndpoint + apiUri.getPath();
    } catch (Exception e) {
    }

    return apiPath;
  }

  public static String normalizePathDelimiters(String path){
    if(path != null){
      return path.replaceAll("/{2,}", "/");
    }
    return null;
  }
}
