package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-origin requests: accepted from the web site address and the (internal) hosts of the server.
 */
public final class CORS {

  private static final Logger LOGGER = LoggerFactory.getLogger(CORS.class);

  private CORS() {
  }

  /**
   * @param origin The <code>Origin</code> header, for example <code>https://example.org:8080</code>
   *
   * @return <code>true</code> if the host of the origin is the web site address or a host of
   *         the server.
   */
  public static boolean isAcceptableOrigin(String origin, Database db) {
    String host;
    try {
      host = new URI(origin).getHost();
    } catch (URISyntaxException ex) {
      return false;
    }
    if (host == null) return false;
    if (host.equalsIgnoreCase(GlobalSettings.get("webSiteAddress"))) return true;
    try {
      Host h = DatabaseQuery.getHostByName(db, host.toLowerCase());
      return h != null && !h.isExternal();
    } catch (DatabaseException ex) {
      LOGGER.warn("Unable to look up host {}", host, ex);
      return false;
    }
  }

}
