package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an HTTP request to read its parameters, sending a "400 Bad Request" response when a
 * required parameter is missing.
 */
public final class HttpWebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpWebRequest.class);

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private boolean error = false;

  /**
   * @param req The HTTP request
   * @param res The HTTP response
   */
  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /**
   * @return the HTTP request
   */
  public HttpServletRequest request() {
    return this.req;
  }

  /**
   * @param name The name of the parameter
   *
   * @return the value of the parameter or <code>null</code> if it is missing or empty.
   */
  public @Nullable String getParameter(String name) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * @param name The name of the parameter
   * @param def  The default value
   *
   * @return the value of the parameter or the default if it is missing or empty.
   */
  public @Nullable String getParameter(String name, @Nullable String def) {
    String value = getParameter(name);
    return value != null ? value : def;
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether the parameter is required
   *
   * @return the value of the parameter or <code>null</code> if it is missing or empty; in which
   *         case, if required, an error response is sent and {@link #hasError()} returns true.
   */
  public @Nullable String getParameter(String name, boolean required) {
    String value = getParameter(name);
    if (value == null && required && !this.error) {
      this.error = true;
      try {
        this.res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The parameter '"+ name +"' is required");
      } catch (IOException ex) {
        LOGGER.warn("Unable to send error", ex);
      }
    }
    return value;
  }

  /**
   * @return <code>true</code> if an error response was sent.
   */
  public boolean hasError() {
    return this.error;
  }
}
