/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The settings of the UI framework, read from <code>WEB-INF/config/berlioz.properties</code> of the
 * web application that set it up; a setting missing there is taken from the JVM system properties.
 */
public final class GlobalSettings {

  /** The settings loaded by {@link #setup(File)} */
  private static volatile Properties settings = new Properties();

  private GlobalSettings() {
  }

  /**
   * Loads the settings of a web application.
   *
   * @param webinf The <code>WEB-INF</code> folder of the web application.
   */
  public static void setup(File webinf) {
    Properties p = new Properties();
    File file = new File(webinf, "config/berlioz.properties");
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        p.load(in);
      } catch (IOException ex) {
        LoggerFactory.getLogger(GlobalSettings.class).warn("Unable to read {}", file, ex);
      }
    }
    settings = p;
  }

  /**
   * @param name The name of the setting
   * @return its value or <code>null</code> if it is not set.
   */
  public static @Nullable String get(String name) {
    String value = settings.getProperty(name);
    return value != null ? value : System.getProperty(name);
  }

}
