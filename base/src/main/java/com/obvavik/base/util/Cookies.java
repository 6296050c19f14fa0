package com.obvavik.base.util;

import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for the cookies of the application.
 *
 * <p>Preferences are stored in cookies named <code>ps.[name]</code> on the site path, kept one
 * year. The client stores its timezone offset (in minutes, as returned by JavaScript's
 * <code>Date.getTimezoneOffset()</code>) in the cookie <code>timezone</code>.
 */
public final class Cookies {

  /** Prefix of the preference cookies */
  private static final String PREFIX = "ps.";

  /** Name of the cookie with the timezone offset */
  private static final String TIMEZONE = "timezone";

  /** How long preference cookies are kept: one year in seconds */
  private static final int ONE_YEAR = 365 * 24 * 3600;

  private Cookies() {
  }

  /**
   * Removes a cookie from the client.
   *
   * @param res  The HTTP response
   * @param name The name of the cookie
   * @param path The path of the cookie
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie cookie = new Cookie(name, "");
    cookie.setPath(path);
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }

  /**
   * Stores a preference in a cookie.
   *
   * @param res   The HTTP response
   * @param name  The name of the preference
   * @param value Its value
   */
  public static void setPSCookie(HttpServletResponse res, String name, String value) {
    Cookie cookie = new Cookie(PREFIX + name, value != null ? URLCoder.encode(value) : "");
    cookie.setPath(sitePath());
    cookie.setMaxAge(value != null ? ONE_YEAR : 0);
    cookie.setHttpOnly(true);
    res.addCookie(cookie);
  }

  /**
   * @param req  The HTTP request
   * @param name The name of the preference
   *
   * @return the value of the preference or <code>null</code> if the cookie is not set
   */
  public static String getPSCookieValue(HttpServletRequest req, String name) {
    String value = getValue(req.getCookies(), PREFIX + name);
    return value != null ? URLCoder.decode(value) : null;
  }

  /**
   * @param cookies The cookies of a request (may be <code>null</code>)
   *
   * @return the timezone offset of the client in minutes, 0 if unknown
   */
  public static int getTimezone(Cookie[] cookies) {
    String value = getValue(cookies, TIMEZONE);
    if (value == null) return 0;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  private static String getValue(Cookie[] cookies, String name) {
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      if (name.equals(cookie.getName())) return cookie.getValue();
    }
    return null;
  }

  private static String sitePath() {
    String prefix = GlobalSettings.getSitePrefix();
    return prefix == null || prefix.isEmpty() ? "/" : prefix;
  }

}
