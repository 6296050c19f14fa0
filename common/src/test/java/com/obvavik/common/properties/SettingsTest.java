/*
 * Tests settings loaded from a temporary webapp: the default, global and template property files,
 * how they merge, and how typed values are read. Each test writes its files before init, so
 * Settings reads them at start-up. The merge test also checks on disk that template.properties is
 * folded into global.properties and then deleted.
 */
package com.obvavik.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SettingsTest {

  @TempDir
  Path webapp;

  private void write(String path, String content) throws IOException {
    Path p = this.webapp.resolve(path);
    Files.createDirectories(p.getParent());
    Files.writeString(p, content);
  }

  /**
   * A dynamic proxy answers every getRealPath call with the temporary folder's path, whatever the
   * argument, and returns null for every other ServletContext method.
   */
  private void init() {
    ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ServletContext.class}, (proxy, method, args) ->
        "getRealPath".equals(method.getName()) ? this.webapp.toString() : null);
    Settings.init(context, false);
  }

  @Test
  public void templateMergedIntoGlobal() throws IOException {
    // webSiteAddress is set in all three files, and the template value example.org wins over both
    // the global and the default one.
    write("WEB-INF/sysconfig/globalDefault.properties", "sitePrefix=/ps\nwebSiteAddress=default.org\n");
    write("WEB-INF/config/global.properties", "webSitePort=8080\nwebSiteAddress=global.org\n");
    // topics is read back as groups, and customFolder becomes the global template, while
    // TemplateConstants still answers to customFolder.
    write("WEB-INF/config/template.properties", "webSiteAddress=example.org\ncustomFolder=acme\ntopics=7\n");
    init();
    // a key set in either file is seen by both readers
    assertEquals("example.org", TemplateConstants.get("webSiteAddress"));
    assertEquals("example.org", GlobalSettings.get("webSiteAddress"));
    assertEquals("8080", TemplateConstants.get("webSitePort"));
    // legacy names are renamed
    assertEquals("7", GlobalSettings.get("groups"));
    assertEquals("acme", GlobalSettings.getGlobalTemplate());
    assertEquals("acme", TemplateConstants.get("customFolder"));
    // template.properties is merged into global.properties once
    assertFalse(this.webapp.resolve("WEB-INF/config/template.properties").toFile().exists());
    Properties saved = new Properties();
    try (InputStream in = new FileInputStream(new File(this.webapp.toFile(), "WEB-INF/config/global.properties"))) {
      saved.load(in);
    }
    assertEquals("example.org", saved.getProperty("webSiteAddress"));
    assertEquals("acme", saved.getProperty("globalTemplate"));
    // set through the template settings
    Settings.set("template", "emailDomain", "mail.example.org");
    assertEquals("mail.example.org", GlobalSettings.get("emailDomain"));
    assertEquals("mail.example.org", TemplateConstants.get("emailDomain"));
    Settings.remove("template", "emailDomain");
    assertNull(GlobalSettings.get("emailDomain"));
  }

  @Test
  public void defaults() throws IOException {
    write("WEB-INF/sysconfig/globalDefault.properties", "sitePrefix=/site\n");
    write("WEB-INF/sysconfig/mime.properties", "xml=application/xml\n");
    // 64K reads as 64000, not 65536, and 1_000 reads as 1000; mailServer=no is not read as false,
    // so the given default true comes back.
    write("WEB-INF/config/global.properties", "maxUploadSize=64K\nmaxPageSize=1_000\nmailServer=no\n");
    init();
    assertEquals("/site", GlobalSettings.get("sitePrefix"));
    // TemplateConstants falls back on globalDefault.properties before the given default;
    // servletPrefix is set nowhere, so /ps comes back.
    assertEquals("/site", TemplateConstants.get("sitePrefix", "/ps"));
    assertEquals("/ps", TemplateConstants.get("servletPrefix", "/ps"));
    assertEquals(64000, GlobalSettings.get("maxUploadSize", 0));
    assertEquals(1000, GlobalSettings.get("maxPageSize", 20));
    assertEquals(20, GlobalSettings.get("maxWorkflowNotifications", 20));
    assertEquals("unlimited", GlobalSettings.get("members", "unlimited"));
    assertEquals(true, GlobalSettings.getBoolean("mailServer", true));
    // The key XML finds the entry written as xml in the mime file.
    assertEquals("application/xml", Settings.get("mime", "XML"));
    assertEquals("application/octet-stream", Settings.get("mime", "bin", "application/octet-stream"));
    // Keys of a settings file that was never written give null.
    assertNull(Settings.get("web", "gzip"));
  }
}
