/*
 * Writes a services.xml into a temporary directory and builds a ServiceManager over it. The test
 * then checks lookups by path and method: path variables, a literal segment competing with a
 * variable, a method with no generator, and misses that return null. Finally it rewrites the file
 * to show the manager keeps what it loaded until clear() makes it read the file again.
 */
package com.obvavik.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading services.xml and finding the service for a path and method.
 */
public final class ServiceManagerTest {

  /** A generator for the services of the test */
  public static final class Echo implements Generator {
    /**
     * Does nothing; the test only checks the type of the generator a service returns.
     */
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  @Test
  public void loadAndMatch(@TempDir Path dir) throws IOException {
    String echo = Echo.class.getName();
    File file = dir.resolve("services.xml").toFile();
    // The first resource has a GET with a generator, a parameter and a since value, plus a bare
    // DELETE. The second resource has the literal "archived" where the first has the {uri:uri}
    // variable.
    write(file, "<services>"
        + "<resource id=\"group-uri\" path=\"/groups/{group:group}/uris/{uri:uri}\" cache-control=\"max-age=60\">"
        + "<method type=\"get\" since=\"5.9\"><generator class=\"" + echo + "\"/>"
        + "<parameter name=\"page\" value=\"{$page}\"/></method>"
        + "<method type=\"DELETE\"/>"
        + "</resource>"
        + "<resource id=\"group-uris-archived\" path=\"/groups/{group:group}/uris/archived\">"
        + "<method type=\"get\"><generator class=\"" + echo + "\"/></method>"
        + "</resource>"
        + "</services>");
    ServiceManager manager = new ServiceManager(file, new GeneratorFactory());

    // Here "acme" fills the group variable and "123" fills the uri variable.
    Service get = manager.getInstance("/groups/acme/uris/123", Service.HttpMethod.GET);
    assertEquals("group-uri", get.getResourceID());
    assertTrue(get.generator() instanceof Echo);
    assertEquals("max-age=60", get.getCacheControl());
    // The parameter value is kept as the literal template text, not filled in.
    assertEquals("{$page}", get.parameters().get("page"));
    assertTrue(get.isSince("5.9"));
    // the method without a generator reuses the previous one; cache control is not carried over
    Service delete = manager.getInstance("/groups/acme/uris/123", Service.HttpMethod.DELETE);
    assertEquals("group-uri", delete.getResourceID());
    // Without its own cache control, DELETE falls back to no-cache.
    assertEquals("no-cache", delete.getCacheControl());
    // literal path segments win over variables
    assertEquals("group-uris-archived", manager.getInstance("/groups/acme/uris/archived", Service.HttpMethod.GET).getResourceID());
    // no match
    assertNull(manager.getInstance("/groups/acme/uris/123", Service.HttpMethod.POST));
    // Too few segments for any resource.
    assertNull(manager.getInstance("/groups/acme", Service.HttpMethod.GET));
    // Too many segments, so no resource matches.
    assertNull(manager.getInstance("/groups/acme/uris/1/2", Service.HttpMethod.GET));

    // the file is loaded again after clear()
    write(file, "<services><resource id=\"self\" path=\"/self\"><method type=\"get\">"
        + "<generator class=\"" + echo + "\"/></method></resource></services>");
    // The old resource is still found although the file now holds only /self, so lookups do not
    // read the file again.
    assertEquals("group-uri", manager.getInstance("/groups/acme/uris/123", Service.HttpMethod.GET).getResourceID());
    manager.clear();
    assertNull(manager.getInstance("/groups/acme/uris/123", Service.HttpMethod.GET));
    assertEquals("self", manager.getInstance("/self", Service.HttpMethod.GET).getResourceID());
  }

  private static void write(File file, String xml) throws IOException {
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
  }

}
