/*
 * Redirects folder-style UI addresses to the concrete page they stand for. These are /ui,
 * /ui/admin and group roots such as /ui/g/{name} or /ui/p/{name}/admin, each with or without a
 * trailing slash. Any other request continues down the filter chain unchanged.
 */
package com.obvavik.layout.ui;

import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Redirect users since the ui home pages are located in the ui/account, ui/g/{group} and ui/p/{group} folders.
 */
public class UIHomeFilter implements Filter {

  /**
   * For "/ui/g/my-team/admin/", group 1 is "g", group 2 is "my-team" and group 3 is "/admin".
   * Names allow only lowercase letters, digits and hyphens.
   */
  private static final Pattern GROUP_HOME_PATTERN = Pattern.compile("^/ui/([gp])/([a-z0-9\\-]+)(/admin)?/?$");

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

  private void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {

    String location = redirect(req);
    // redirect if we have a new location
    if (location != null)
      HttpRedirect.sendRedirect(req, res, location);
    else
      chain.doFilter(req, res);
  }

  private static @Nullable String redirect(HttpServletRequest req) {
    String siteprefix = GlobalSettings.getSitePrefix();
    // Assumes the request URI starts with the site prefix, since exactly that many characters are
    // cut off.
    String path = req.getRequestURI().substring(siteprefix.length());

    // skip file paths, we only want paths ending with "/" or "/admin"
    if(path.indexOf('.') >= 0) return null;

    if (path.equals("/ui") || path.equals("/ui/"))
      return siteprefix + "/ui/account/home.html";

    if (path.equals("/ui/admin") || path.equals("/ui/admin/"))
      return siteprefix + "/ui/admin.html";

    // get matches for group home
    final Matcher m = GROUP_HOME_PATTERN.matcher(path);
    // The pattern is anchored at both ends, so find() only succeeds when the whole path matches.
    if (m.find()) {
      String type = m.group(1);
      String name = m.group(2);
      // "/ui/p/docs" ends with no "/admin", so it redirects to {prefix}/ui/p/docs/home.html.
      String page = "/admin".equals(m.group(3)) ? "admin.html" : "home.html";
      return siteprefix + "/ui/"+type+"/"+name+"/"+page;
    }

    // A null result tells the caller to pass the request down the chain.
    return null;
  }
}
