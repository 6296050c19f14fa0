package com.obvavik.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * Requests on a port listed in redirectPorts go to the site's scheme and port; others pass.
 */
class PortRedirectFilterTest {

  @Test
  void redirectsListedPortsOnly() throws Exception {
    Settings.set(SettingsFile.GLOBAL, "redirectPorts", "8081,x");
    Settings.set(SettingsFile.GLOBAL, "webSiteScheme", "https");
    Settings.set(SettingsFile.GLOBAL, "webSitePort", "8443");
    PortRedirectFilter filter = new PortRedirectFilter();
    List<String> done = new ArrayList<>();
    FilterChain chain = (req, res) -> done.add("chain");
    filter.doFilter(request(8081, "http://example.org:8081/ps/ui/home.html"), response(done), chain);
    filter.doFilter(request(8080, "http://example.org:8080/ps/api/self"), response(done), chain);
    assertEquals(List.of("https://example.org:8443/ps/ui/home.html", "chain"), done);
    for (String name : List.of("redirectPorts", "webSiteScheme", "webSitePort")) Settings.remove(SettingsFile.GLOBAL, name);
  }

  @Test
  void redirectKeepsTheQuery() throws Exception {
    Settings.set(SettingsFile.GLOBAL, "redirectPorts", "8081");
    Settings.set(SettingsFile.GLOBAL, "webSiteScheme", "https");
    Settings.set(SettingsFile.GLOBAL, "webSitePort", "8443");
    List<String> done = new ArrayList<>();
    new PortRedirectFilter().doFilter(request(8081, "http://example.org:8081/ps/ui/search.html", "q=a+b&page=2"), response(done), (req, res) -> done.add("chain"));
    assertEquals(List.of("https://example.org:8443/ps/ui/search.html?q=a+b&page=2"), done);
    for (String name : List.of("redirectPorts", "webSiteScheme", "webSitePort")) Settings.remove(SettingsFile.GLOBAL, name);
  }

  private static HttpServletRequest request(int port, String url) {
    return request(port, url, null);
  }

  private static HttpServletRequest request(int port, String url, String query) {
    return (HttpServletRequest) Proxy.newProxyInstance(PortRedirectFilterTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getServerPort": return port;
            case "getRequestURL": return new StringBuffer(url);
            case "getQueryString": return query;
            default: return null;
          }
        });
  }

  private static HttpServletResponse response(List<String> done) {
    return (HttpServletResponse) Proxy.newProxyInstance(PortRedirectFilterTest.class.getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
          if ("sendRedirect".equals(m.getName())) done.add((String) a[0]);
          return null;
        });
  }
}
