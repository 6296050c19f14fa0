package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/**
 * Utility methods for URLs.
 */
public final class URLs {

  private URLs() {
  }

  /**
   * Builds a URL leaving out the port when it is the default port for the scheme.
   *
   * @param scheme The scheme, e.g. "https"
   * @param host   The host, e.g. "example.org"
   * @param port   The port, e.g. 443
   * @param path   The path, e.g. "/ps"
   *
   * @return the URL, e.g. "https://example.org/ps"
   */
  public static String asString(String scheme, String host, int port, String path) {
    StringBuilder url = new StringBuilder();
    url.append(scheme).append("://").append(host);
    if (port != Rules.getDefaultPort(scheme)) url.append(':').append(port);
    return url.append(path).toString();
  }
}
