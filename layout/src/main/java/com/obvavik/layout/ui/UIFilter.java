/*
 * Routes each request by its path after the site prefix is removed. Paths under /ui continue down
 * the filter chain, and so do non-POST unsubscribe requests. Every other path is forwarded to a
 * named servlet or to a fixed page. Branches are tested in order, so the specific /api/ prefixes
 * must stay above the general /service/ and /api/ branch. Anything left unmatched goes to the
 * default resource servlet.
 */
package com.obvavik.layout.ui;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter to forward requests to the right servlet based on the request path.
 */
public final class UIFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) {
    // no init
  }

  @Override
  public void destroy() {
    // no destroy
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest  req = (HttpServletRequest)request;
    HttpServletResponse res = (HttpServletResponse)response;
    doHttpFilter(req, res, chain);
  }

  private void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {

    // Path without the site prefix
    String path = req.getRequestURI().substring(GlobalSettings.getSitePrefix().length());

    ServletContext context = req.getServletContext();

    // Any path that begins with "/ui" passes straight down the chain without being forwarded.
    if (path.startsWith("/ui")) {
      chain.doFilter(req, res);
    } else if (path.startsWith("/servlet/members/") || path.startsWith("/api/member-data/")) {
      // forward to the servlet
      context.getNamedDispatcher("com.obvavik.member.MemberDataServlet").forward(req, res);
    } else if (path.startsWith("/api/dbmonitor")) {
      // forward to the db monitor
      context.getNamedDispatcher("com.obvavik.DBMonitor").forward(req, res);
    } else if (path.startsWith("/api/setup"))  {
      // forward to the Setup servlet
      context.getNamedDispatcher("com.obvavik.Setup").forward(req, res);
    } else if (path.startsWith("/api/authenticate")) {
      // forward to the Authenticate service
      context.getNamedDispatcher("com.obvavik.member.Authenticate").forward(req, res);
    } else if (path.startsWith("/service/") || path.startsWith("/api/")) {
      // Catches every /api/ path that none of the more specific /api/ branches above matched.
      context.getNamedDispatcher("com.obvavik.service.ServiceServlet").forward(req, res);
    } else if ("/".equals(path) || "/index.html".equals(path)) {
      // The request is forwarded, not redirected, so "/" and "/index.html" show the home page
      // while the browser keeps its URL.
      context.getRequestDispatcher("/ui/home.html").forward(req, res);
    } else if (path.startsWith("/publish/session/")) {
      context.getNamedDispatcher("com.obvavik.developer.ResourceServlet").forward(req, res);
    } else if (path.startsWith("/weborganic/")) {
      context.getNamedDispatcher("com.obvavik.resource.StaticServlet").forward(req, res);
    } else if (path.startsWith("/email/unsubscribe")) {
      // Only a POST unsubscribes; a GET goes down the chain to the confirmation page.
      if ("POST".equalsIgnoreCase(req.getMethod())) {
        String group = req.getParameter("group");
        // The group value is inserted into the forwarded path, so anything other than a single
        // plain segment is refused with 400 first.
        if (group != null && !isPathSegment(group)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group");
          return;
        }
        // forward to the Unsubscribe service
        context.getRequestDispatcher("/api/groups/"+group+"/unsubscribe.json").forward(req, res);
      } else {
        // go to the "are you sure you want to unsubscribe" page
        chain.doFilter(req, res);
      }
    } else {
      // forward to the default resource servlet
      context.getNamedDispatcher("com.obvavik.Default").forward(req, res);
    }
  }

  /**
   * Accepts a value only if it cannot change the shape of the path it is inserted into. Empty
   * values, "." and "..", separators, query, fragment and parameter marks, percent escapes and
   * control characters are all rejected. For example, "team-a" passes, while "../admin" fails on
   * its '/'.
   */
  private static boolean isPathSegment(String value) {
    if (value.isEmpty() || ".".equals(value) || "..".equals(value)) return false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '/' || c == '\\' || c == '?' || c == '#' || c == ';' || c == '%' || Character.isISOControl(c)) return false;
    }
    return true;
  }

}
