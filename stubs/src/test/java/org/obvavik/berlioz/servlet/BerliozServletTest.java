/*
 * Test of the stand-in for the berlioz library (org.obvavik.berlioz).
 */
package org.obvavik.berlioz.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

class BerliozServletTest {

  /** Writes a greeting for its "who" parameter. */
  public static final class Greeting implements ContentGenerator {
    @Override
    public void process(ContentRequest req, XMLWriter xml) throws IOException {
      xml.element("greeting", req.getParameter("who") + " from " + req.getParameter("team"));
    }
  }

  @Test
  void servesConfiguredPages(@TempDir Path webapp) throws Exception {
    Path config = Files.createDirectories(webapp.resolve("WEB-INF/config"));
    Files.writeString(config.resolve("services.xml"), "<services>"
        + "<service id='hello' path='/ui/g/{group}/hello' xslt='hello.xsl'>"
        + "<generator name='greet' class='" + Greeting.class.getName() + "'>"
        + "<parameter name='who' value='Hi {group}'/></generator></service></services>");
    Files.writeString(config.resolve("hello.xsl"), "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/>"
        + "<xsl:template match='/'><xsl:value-of select=\"root[@service='hello']/content[@name='greet']/greeting\"/></xsl:template>"
        + "</xsl:stylesheet>");
    ServletContext context = proxy(ServletContext.class, Map.of("getRealPath", webapp.resolve("WEB-INF").toString()));
    BerliozServlet servlet = new BerliozServlet();
    servlet.init(proxy(ServletConfig.class, Map.of("getServletContext", context)));

    Map<String, Object> res = new HashMap<>();
    servlet.service(request("/ps/ui/g/team/hello.html"), response(res));
    assertEquals(200, res.getOrDefault("setStatus", 200));
    assertEquals("Hi team from tuesday", res.get("body").toString());

    res.clear();
    servlet.service(request("/ps/ui/g/team/goodbye.html"), response(res));
    assertEquals(404, res.get("sendError"));
  }

  private static HttpServletRequest request(String uri) {
    return proxy(HttpServletRequest.class, Map.of("getRequestURI", uri, "getContextPath", "/ps", "getMethod", "GET",
        "getParameterNames", Collections.enumeration(java.util.List.of("team")), "getParameter", "tuesday"));
  }

  /** Records the status, headers and body in the map. */
  private static HttpServletResponse response(Map<String, Object> recorded) {
    StringWriter body = new StringWriter();
    recorded.put("body", body);
    return (HttpServletResponse) Proxy.newProxyInstance(BerliozServletTest.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
          if ("getWriter".equals(m.getName())) return new PrintWriter(body, true);
          if (args != null && args.length > 0) recorded.put(m.getName(), args[0]);
          return null;
        });
  }

  /** A proxy answering the named methods with the given values, and null otherwise. */
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(BerliozServletTest.class.getClassLoader(), new Class<?>[] { type },
        (p, m, args) -> answers.get(m.getName())));
  }

}
