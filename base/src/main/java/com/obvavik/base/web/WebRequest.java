package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the request and response of a legacy servlet: parses parameters, opens the database and
 * sends errors, remembering whether an error was sent.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /**
   * The status sent, 200 until an error is sent.
   */
  private int status = HttpServletResponse.SC_OK;

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /**
   * Opens the database; sends a 500 error if it cannot be opened.
   *
   * @param res The HTTP response
   *
   * @return the database or <code>null</code> if it could not be opened
   */
  public static Database getDatabase(HttpServletResponse res) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      send(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to connect to the database");
      return null;
    }
  }

  /**
   * Opens the database; sends a 500 error if it cannot be opened.
   *
   * @return the database or <code>null</code> if it could not be opened
   */
  public Database getDatabase() {
    Database db = getDatabase(this.res);
    if (db == null) this.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    return db;
  }

  /**
   * Sets the request encoding to UTF-8 unless the client specified one.
   */
  public void ensureUtf8Request() {
    if (this.req.getCharacterEncoding() == null) {
      try {
        this.req.setCharacterEncoding("UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  /**
   * @return <code>true</code> if an error was sent
   */
  public boolean hasError() {
    return this.status >= 400;
  }

  /**
   * @return the status sent (200 unless an error was sent)
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * @param name The name of the parameter
   *
   * @return the value of the parameter or <code>null</code>
   */
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * @param name The name of the parameter
   * @param def  The value when missing or empty
   *
   * @return the value of the parameter
   */
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether to send a 400 error if it is missing or empty
   *
   * @return the value of the parameter or <code>null</code>
   */
  public String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '" + name + "'");
    }
    return value;
  }

  /**
   * @param name The name of the parameter
   * @param def  The value when missing or empty
   *
   * @return <code>true</code> if the value is "true", the default when missing or empty
   */
  public boolean getBooleanParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    if (value == null || value.isEmpty()) return def;
    return "true".equalsIgnoreCase(value);
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether to send a 400 error if it is missing or empty
   *
   * @return the value of the parameter or <code>null</code> if missing or not a number (a 400
   *         error is sent when it is not a number)
   */
  public Long getLongParameter(String name, boolean required) {
    return getLongParameter(name, required, null);
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether to send a 400 error if it is missing or empty
   * @param def      The value when missing or empty
   *
   * @return the value of the parameter or the default (a 400 error is sent when it is not a number)
   */
  public Long getLongParameter(String name, boolean required, Long def) {
    String value = getParameter(name, required);
    if (value == null || value.isEmpty()) return def;
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '" + name + "' must be a number");
      return def;
    }
  }

  /**
   * @see #getLongParameter(String, boolean, Long)
   */
  public Integer getIntParameter(String name, boolean required, Integer def) {
    Long value = getLongParameter(name, required, def != null ? Long.valueOf(def.longValue()) : null);
    return value != null ? Integer.valueOf(value.intValue()) : null;
  }

  /**
   * @see #getLongParameter(String, boolean, Long)
   */
  public int getIntParameter(String name, boolean required, int def) {
    return getIntParameter(name, required, Integer.valueOf(def)).intValue();
  }

  /**
   * Sends a 500 error for the exception.
   */
  public void sendError(Exception ex) {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  /**
   * Sends a 500 error for the I/O exception.
   */
  public void sendError(IOException ex) {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  /**
   * Sends an error for the I/O exception.
   */
  public void sendError(int status, IOException ex) {
    sendError(status, (Exception) ex);
  }

  /**
   * Sends an error for the exception (its message is displayed).
   */
  public void sendError(int status, Exception ex) {
    LOGGER.error("Error {} while processing {}", status, this.req.getRequestURI(), ex);
    sendError(status, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
  }

  /**
   * Sends an error with the specified message.
   */
  public void sendError(int status, String message) {
    this.status = status;
    send(this.res, status, message);
  }

  /**
   * Sends a 500 error for an exception caught by a servlet.
   *
   * @param req    The HTTP request
   * @param res    The HTTP response
   * @param ex     The exception
   * @param config The configuration of the servlet
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex, ServletConfig config) {
    String servlet = config != null ? config.getServletName() : "servlet";
    LOGGER.error("Error in {} while processing {}", servlet, req.getRequestURI(), ex);
    send(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
  }

  /**
   * Sends an error with an error ID.
   *
   * @param req    The HTTP request
   * @param res    The HTTP response
   * @param status The HTTP status
   * @param error  The error ID, displayed with its message
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID error) {
    LOGGER.debug("Error {} ({}) for {}", status, error, req.getRequestURI());
    send(res, status, GeneratorErrors.format(error.id()) + ": " + error.message());
  }

  private static void send(HttpServletResponse res, int status, String message) {
    if (res.isCommitted()) {
      LOGGER.warn("Unable to send error {} ({}): response already committed", status, message);
      return;
    }
    try {
      res.sendError(status, message);
    } catch (IOException ex) {
      LOGGER.error("Unable to send error {} ({})", status, message, ex);
    }
  }

}
