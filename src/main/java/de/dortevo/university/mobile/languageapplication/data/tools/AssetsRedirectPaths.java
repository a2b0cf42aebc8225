/*
 * Parses a compact "protocol@username:password@host:port/path" string into an AssetsRedirectPath,
 * formats one back, and compares two field by field. parse stores the path with a leading slash
 * and toString strips exactly one, so a parsed value formats back to the same text.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetsRedirectPaths {
  public static final String PROTOCOL_FTP = "ftp";
  /**
   * Six groups: protocol, username, password, host, port, path. None of the first five may contain
   * '@' or ':', host and port also exclude '/', and the path must be non-empty. Example:
   * "ftp@u:p@h:21/a/b" gives protocol ftp, user u, password p, host h, port 21, path "/a/b".
   */
  private final static Pattern pattern = Pattern.compile("^([^@:]+)@([^@:]+):([^@:]+)@([^/:]+):([^/:]+)/(.+)$");

  private AssetsRedirectPaths() {
  }

  public static AssetsRedirectPath parse(String assetsRedirectPath) {
    if (assetsRedirectPath == null) {
      return null;
    }

    Matcher matcher = pattern.matcher(assetsRedirectPath);
    if (matcher.find()) {
      return new AssetsRedirectPath(
          matcher.group(1),
          matcher.group(2),
          matcher.group(3),
          matcher.group(4),
          matcher.group(5),
          String.format("/%s", matcher.group(6))
      );
    }

    // Any string that doesn't match the whole pattern yields null.
    return null;
  }

  public static String toString(AssetsRedirectPath assetsRedirectPath) {
    if (assetsRedirectPath == null) {
      return null;
    }

    // Only one leading slash is removed, matching the one parse adds.
    String path = assetsRedirectPath.path.startsWith("/") ? assetsRedirectPath.path.substring(1) : assetsRedirectPath.path;

    return String.format("%s@%s:%s@%s:%s/%s", assetsRedirectPath.protocol, assetsRedirectPath.username, assetsRedirectPath.password, assetsRedirectPath.host, assetsRedirectPath.port, path);
  }

  public static boolean isFtp(AssetsRedirectPath assetsRedirectPath) {
    return assetsRedirectPath != null && assetsRedirectPath.protocol.equals(PROTOCOL_FTP);
  }

  /**
   * Two nulls count as no match, and fields are compared with equals, so a null field in the first
   * argument throws.
   */
  public static boolean match(AssetsRedirectPath assetsRedirectPath1, AssetsRedirectPath assetsRedirectPath2) {
    if (assetsRedirectPath1 == null && assetsRedirectPath2 == null) {
      return false;
    }

    if (assetsRedirectPath1 == null || assetsRedirectPath2 == null) {
      return false;
    }

    return assetsRedirectPath1.protocol.equals(assetsRedirectPath2.protocol) &&
        assetsRedirectPath1.username.equals(assetsRedirectPath2.username) &&
        assetsRedirectPath1.password.equals(assetsRedirectPath2.password) &&
        assetsRedirectPath1.host.equals(assetsRedirectPath2.host) &&
        assetsRedirectPath1.port.equals(assetsRedirectPath2.port) &&
        assetsRedirectPath1.path.equals(assetsRedirectPath2.path);
  }
}
