package com.obvavik.base;

import com.obvavik.common.properties.GlobalSettings;

/**
 * Settings for the web layer (compression, minimization, ...).
 *
 * <p>They are read from the global settings with the prefix "web.", for example
 * <code>web.gzip=false</code>.
 */
public final class WebSettings {

  private WebSettings() {
  }

  /**
   * @param name The name of the web setting, for example "gzip"
   * @param def  The value to use when the setting is not defined
   *
   * @return the value of the setting as a boolean
   */
  public static boolean get(String name, boolean def) {
    String value = GlobalSettings.get("web." + name);
    if (value == null || value.isEmpty()) return def;
    return "true".equalsIgnoreCase(value.trim());
  }

}
