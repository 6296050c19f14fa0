package com.obvavik.common.util;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A number of rules used within Page Seeder.
 *
 */
public final class Rules {

  /**
   * The pattern to match a valid host.
   */
  private static final String HOST_PATTERN = "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.){0,200}"+
                                             "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

  /**
   * The pattern to match a valid host.
   */
  private static final Pattern HOST = Pattern.compile(HOST_PATTERN, Pattern.CASE_INSENSITIVE);

  /**
   * The default port for HTTP.
   */
  private static final int DEFAULT_HTTP_PORT = 80;

  /**
   * The default port for HTTPS.
   */
  private static final int DEFAULT_HTTPS_PORT = 443;

  /**
   * Not instantiable.
   */
  private Rules() {
  }

  /**
   * Check if the specified host is valid.
   *
   * @param host the host string to be tested
   *
   * @return <code>true</code> if the string is a valid host;
   *         <code>false</code> otherwise
   */
  public static boolean isValidHost(@Nullable String host) {
    // Null and empty are rejected before the last character is read.
    if (host == null || host.isEmpty()) return false;
    // Quick reject: a host must end with a letter or digit, so a trailing dot or dash fails
    // without running the regex.
    char c = host.toLowerCase().charAt(host.length()-1);
    if ('a' <= c && c <= 'z' || '0' <= c && c <= '9') {
      // The pattern is case-insensitive and takes labels of letters, digits and inner dashes,
      // separated by single dots, e.g. "Example.com" matches and "-a.com" does not.
      return HOST.matcher(host).matches();
    }
    return false;
  }

  /**
   * Converts an encoded path into the path stored in the DB by replacing each "%20" with "+",
   * e.g. /ftl/tmp%20fm.ftl becomes /ftl/tmp+fm.ftl
   *
   * @param encodedPath the encoded path
   *
   * @return the DB path or <code>null</code> if the path was <code>null</code>
   */
  public static @Nullable String uriEncodedPathToDBPath(@Nullable String encodedPath) {
    if (encodedPath == null) return null;
    int plus = encodedPath.indexOf("%20");
    // Returns the same instance when there is nothing to replace.
    if (plus == -1) return encodedPath;
    return encodedPath.replaceAll("%20", "+");
  }

  /**
   * Converts a path stored in the DB into an encoded path by replacing each "+" before the
   * query string with "%20", e.g. /ftl/tmp+fm.ftl becomes /ftl/tmp%20fm.ftl
   *
   * @param dbPath the DB path
   *
   * @return the encoded path or <code>null</code> if the path was <code>null</code>
   */
  public static @Nullable String uriDBPathToEncodedPath(@Nullable String dbPath) {
    if (dbPath == null) return null;
    int plus = dbPath.indexOf('+');
    if (plus == -1) return dbPath;
    // Make sure we encode only the path portion of the URI in case a query string contains a +
    // (which really should be encoded as %2B)
    int qm = dbPath.indexOf('?');
    // Only the part before the first '?' is rewritten, e.g. "/a+b?q=c+d" becomes "/a%20b?q=c+d".
    String before = qm == -1? dbPath : dbPath.substring(0, qm);
    String after  = qm == -1? "" : dbPath.substring(qm);
    StringBuilder p = new StringBuilder();
    for (char c : before.toCharArray()) {
      if ('+' == c) { p.append("%20"); } else { p.append(c); }
    }
    p.append(after);
    return p.toString();
  }

  public static int getDefaultPort(String protocol) {
    // Any protocol other than https, including null, maps to port 80.
    return "https".equalsIgnoreCase(protocol)? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
  }

}
