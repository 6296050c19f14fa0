package com.obvavik.db.util;

/**
 * Utility methods for group URIs.
 */
public final class GroupURIs {

  private GroupURIs() {}

  /**
   * Removes the trailing "/*" (or "/") of a group URI path, so "/ps/acme/docs/*" gives
   * "/ps/acme/docs".
   */
  public static String truncatePath(String path) {
    String p = path.endsWith("*") ? path.substring(0, path.length() - 1) : path;
    return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }
}
