package com.obvavik.common.properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An accessor for the template settings ("template.properties").
 *
 * <p>Template settings are merged into the global settings when the settings are loaded (see
 * {@link Settings#mergeTemplateWithGlobalSettings()}), so a key defined once in
 * "global.properties" or "template.properties" is seen both here and by {@link GlobalSettings}.
 */
public final class TemplateConstants {

  private TemplateConstants() {
  }

  /**
   * @param name The name of the property.
   *
   * @return The corresponding setting, or <code>null</code> if not defined.
   */
  public static @Nullable String get(String name) {
    return Settings.get(SettingsFile.TEMPLATE, name);
  }

  /**
   * @param name The name of the property.
   * @param def  The default value
   *
   * @return The corresponding setting, or the default if not defined.
   */
  public static String get(String name, String def) {
    return Settings.getString(SettingsFile.TEMPLATE, name, def);
  }
}
