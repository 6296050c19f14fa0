package com.obvavik.filter;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This filter will redirect from other ports to the main port.
 *
 * If the redirectPorts config has been set, it means this feature is enabled.
 *
 * The main port must be set as the webSitePort template property.
 *
 */
public final class PortRedirectFilter implements Filter {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PortRedirectFilter.class);

  /**
   * List of ports to redirect.
   */
  private final List<Integer> portsToRedirect = new ArrayList<>();

  /**
   * The port to redirect to.
   */
  private int portToRedirectoTo = -1;

  /**
   * The scheme to redirect to.
   */
  private String schemeToRedirectoTo = null;

  // Implementation

  @Override
  public void init(FilterConfig config) throws ServletException {
    // nothing here
  }

  /**
   * Requests that are not HTTP are neither redirected nor passed down the chain, so they get no
   * response from any later filter or servlet.
   */
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
      doHTTPFilter((HttpServletRequest)req, (HttpServletResponse)res, chain);
    }
  }

  public void doHTTPFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws ServletException, IOException {

    // Load if needed
    synchronized (this) {
      if (this.portToRedirectoTo <= 0) {
        init();
      }
    }
    Integer port = req.getServerPort();
    if (this.portsToRedirect.contains(port)) {
      String newURL = redirectURL(req);
      LOGGER.debug("Redirecting URL to {}", newURL);
      res.sendRedirect(newURL);
    } else {
      chain.doFilter(req, res);
    }
  }

  @Override
  public void destroy() {
    // nothing here
  }

  // Helpers

  /**
   * Loads the properties and initialise the values in this filter.
   *
   */
  private void init() {
    // main scheme
    this.schemeToRedirectoTo = TemplateConstants.get("webSiteScheme", "http");

    // main port, must be a number
    String wp = TemplateConstants.get("webSitePort");
    try {
      // A missing or non-numeric webSitePort makes every request fail with
      // IllegalArgumentException instead of passing through.
      this.portToRedirectoTo = Integer.parseInt(wp);
    } catch (NumberFormatException e) {
      LOGGER.error("Failed to parse template property webSitePort ({}) as the main port!", wp);
      throw new IllegalArgumentException("Failed to parse template property webSitePort (" + wp + ") as the main port!");
    }

    // Load the ports to redirect
    String redirectPorts = GlobalSettings.get("redirectPorts");
    if (redirectPorts != null && !redirectPorts.isEmpty()) {
      // Entries are not trimmed, so "8080, 8443" drops " 8443" with a warning. An empty or missing
      // setting leaves the list empty and nothing is redirected.
      for (String p : redirectPorts.split(",")) {
        try {
          this.portsToRedirect.add(Integer.parseInt(p));
        } catch (NumberFormatException e) {
          LOGGER.warn("Failed to parse {} as a port, it will be ignored", p);
        }
      }
    }
  }

  /**
   * Builds the URL to redirect to using the main scheme and port.
   * @param req The servlet request
   */
  private String redirectURL(HttpServletRequest req) {
    StringBuffer original = req.getRequestURL();
    int doubleSlash = original.indexOf("//");
    if (doubleSlash == -1) {
      LOGGER.error("Invalid URL to redirect: {}", original);
      throw new IllegalStateException("Invalid URL " + original);
    }
    String domain;
    String path;
    // The search starts after "//" so the scheme separator is not taken as the start of the path.
    int nextSlash = original.indexOf("/", doubleSlash + 2);
    if (nextSlash == -1) {
      int port = original.indexOf(":", doubleSlash);
      domain = (port != -1) ? original.substring(doubleSlash + 2, port) : original.substring(doubleSlash + 2);
      path = "";
    } else {
      int port = original.indexOf(":", doubleSlash);
      domain = original.substring(doubleSlash + 2, port != -1 && port < nextSlash ? port : nextSlash);
      path = original.substring(nextSlash);
    }
    String query = req.getQueryString();
    return this.schemeToRedirectoTo + "://" + domain + ':' + this.portToRedirectoTo + path
        + (query != null ? "?" + query : "");
  }

}
