package com.obvavik.layout.ui;

import javax.servlet.http.HttpServletResponse;

/**
 * Simple enum to encapsulate some status flags.
 *
 */
public enum LayoutContextStatus {

  /**
   * Everything is OK.
   */
  OK(HttpServletResponse.SC_OK, "OK"),

  /**
   * 307 keeps the request method during the redirect.
   */
  REDIRECT(HttpServletResponse.SC_TEMPORARY_REDIRECT, "Redirect to access group"),

  NOT_FOUND(HttpServletResponse.SC_NOT_FOUND, "Page not found"),

  BERLIOZ_ERROR(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to load Berlioz services"),

  UNAUTHORIZED(HttpServletResponse.SC_UNAUTHORIZED, "Login required"),

  FORBIDDEN(HttpServletResponse.SC_FORBIDDEN, "Access is forbidden"),

  /**
   * Same 403 as FORBIDDEN but with a separate cause so callers can tell them apart.
   */
  FORBIDDEN_BY_ORGANIZATION(HttpServletResponse.SC_FORBIDDEN, "Access is forbidden by organization config"),

  /**
   * 402 is used to report a missing or invalid product key.
   */
  PAYMENT_REQUIRED(HttpServletResponse.SC_PAYMENT_REQUIRED, "Valid product key required");

  /**
   * The HTTP code associated with the status
   */
  private final int httpCode;

  /**
   * A default message associated with the status
   */
  private final String message;

  /**
   * Several statuses share a code, so compare constants, not codes, to tell them apart.
   */
  LayoutContextStatus(int httpCode, String message) {
    this.httpCode = httpCode;
    this.message = message;
  }

  /**
   * @return <code>true</code> if this status says everything is OK.
   */
  public boolean isOK() {
    // True for OK alone, since no other constant uses 200.
    return this.httpCode == HttpServletResponse.SC_OK;
  }

  /**
   * @return the HTTP code associated with the status.
   */
  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * @return the message associated with the status.
   */
  public String getMessage() {
    return this.message;
  }

}
