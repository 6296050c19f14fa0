package com.obvavik.base.organization;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the organization config: <code>WEB-INF/config/organization-config.xml</code>.
 */
public final class ConfigSupplier {

  /** Name of the organization config file. */
  public static final String FILENAME = "organization-config.xml";

  /**
   * @return the paths of the organization config files present; empty when there is none.
   */
  public List<String> get() {
    List<String> files = new ArrayList<>();
    try {
      File file = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "config" + File.separator + FILENAME);
      if (file.isFile()) files.add(file.getPath());
    } catch (IllegalStateException ex) {
      // No context path: not running in a web application
    }
    return files;
  }

}
