package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Access events written to the access log are read back for their day.
 */
public final class AccessLoggerTest {

  private static HttpServletRequest request(String path) {
    return (HttpServletRequest) Proxy.newProxyInstance(AccessLoggerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getMethod": return "GET";
            case "getRequestURI": return path;
            case "getRemoteAddr": return "127.0.0.1";
            default: return null;
          }
        });
  }

  @Test
  public void writeAndReadBack(@TempDir Path dir) throws Exception {
    System.setProperty(XLogConfigurator.LOGS_PROPERTY, dir.toString());
    AccessEvent access = AccessEvent.newInstance(request("/ps/service/groups/acme"), "jsmith");
    access.setComponent("service", "get-group");
    access.setTime(12);
    access.setStatus(404);
    access.setPermission(AccessEvent.Permission.MEMBER);
    AccessLogger.track(access);
    AccessEvent other = AccessEvent.newInstance(request("/ps/service/other"), "bob");
    other.setStatus(200);
    AccessLogger.track(other);

    TicketLog log = new TicketLog(AccessLogger.getInstance(), "jsmith", null, null);
    log.setDate(LocalDate.now().toString());
    log.setPermissions(java.util.Collections.singletonList("member"));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    String out = xml.toString();
    assertTrue(out.contains("total=\"1\""), out);
    assertTrue(out.contains("level=\"WARN\"") && out.contains("path=\"/ps/service/groups/acme\"") && out.contains("status=\"404\""), out);
    assertFalse(out.contains("/ps/service/other"), out);

    DailySummary summary = new DailySummary(AccessLogger.getInstance());
    summary.build();
    XMLStringWriter daily = new XMLStringWriter(XML.NamespaceAware.No);
    summary.toXML(daily);
    assertTrue(daily.toString().contains("id=\"service:get-group\""), daily.toString());
  }

}
