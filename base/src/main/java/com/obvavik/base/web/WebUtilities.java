package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for servlets.
 */
public final class WebUtilities {

  private WebUtilities() {
  }

  /**
   * @param req The HTTP request
   *
   * @return the scheme, host and port (when not the default for the scheme) the request was sent to,
   *         for example <code>https://example.org:8443</code>
   */
  public static String hostURL(HttpServletRequest req) {
    String scheme = req.getScheme();
    int port = req.getServerPort();
    StringBuilder url = new StringBuilder(scheme).append("://").append(req.getServerName());
    boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    if (!defaultPort && port > 0) url.append(':').append(port);
    return url.toString();
  }

  /**
   * @param req The HTTP request
   *
   * @return the request parameters with the first value of each
   */
  public static Map<String, String> parametersToHash(HttpServletRequest req) {
    Map<String, String> parameters = new LinkedHashMap<>();
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      parameters.put(name, req.getParameter(name));
    }
    return parameters;
  }

  /**
   * @param throwable The error
   * @param causes    Whether to include the causes of the error
   *
   * @return the stack trace of the error as text
   */
  public static String getStackTrace(Throwable throwable, boolean causes) {
    if (causes) {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      return sw.toString();
    }
    StringBuilder trace = new StringBuilder(throwable.toString()).append('\n');
    for (StackTraceElement e : throwable.getStackTrace()) {
      trace.append("\tat ").append(e).append('\n');
    }
    return trace.toString();
  }

  /**
   * Sends a page listing the errors with the status 400 (bad request).
   *
   * @param errors The errors to display
   * @param res    The HTTP response
   * @param config The configuration of the servlet reporting the errors
   * @param req    The HTTP request
   */
  public static void displayErrors(List<Error> errors, HttpServletResponse res, ServletConfig config, HttpServletRequest req) {
    try {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      res.setContentType("text/html");
      res.setCharacterEncoding("utf-8");
      PrintWriter out = res.getWriter();
      String title = config != null ? config.getServletName() : req.getRequestURI();
      out.println("<!DOCTYPE html>");
      out.println("<html><head><title>Errors - " + escape(title) + "</title></head><body>");
      out.println("<h1>" + errors.size() + " error(s)</h1>");
      out.println("<ol>");
      for (Error error : errors) {
        out.print("<li><p>" + escape(error.getMessage()) + "</p>");
        if (error.getDetails() != null) out.print("<pre>" + escape(error.getDetails()) + "</pre>");
        out.println("</li>");
      }
      out.println("</ol></body></html>");
      out.flush();
    } catch (IOException ex) {
      org.slf4j.LoggerFactory.getLogger(WebUtilities.class).error("Unable to display errors", ex);
    }
  }

  /**
   * Logs the access to a resource in the access log.
   *
   * @param req        The HTTP request
   * @param status     The HTTP status of the response
   * @param component  The component serving the request, for example "resource"
   * @param start      When the request started (ms since the epoch)
   * @param permission The permission needed for the access
   */
  public static void logAccess(HttpServletRequest req, int status, String component, long start, AccessEvent.Permission permission) {
    AccessEvent access = AccessEvent.newInstance(req, (String) req.getAttribute("ps-username"));
    access.setComponent(component, req.getPathInfo());
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    access.setPermission(permission);
    AccessLogger.track(access);
  }

  /**
   * @return the text escaped for HTML
   */
  static String escape(String text) {
    if (text == null) return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
