package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends redirects: "302 Found" for GET and HEAD requests, "303 See Other" for other methods so
 * that the client follows with a GET.
 */
public final class HttpRedirect {

  private HttpRedirect() {
  }

  /**
   * @param req      The HTTP request
   * @param res      The HTTP response
   * @param location The location to redirect to (absolute or relative to the request)
   *
   * @throws IOException If the response cannot be sent
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String location) throws IOException {
    if ("GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod())) {
      res.sendRedirect(location);
    } else {
      res.resetBuffer();
      res.setStatus(HttpServletResponse.SC_SEE_OTHER);
      res.setHeader("Location", location);
      res.flushBuffer();
    }
  }
}
