package com.obvavik.common.properties;

import com.obvavik.common.net.URLs;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A simple accessor for global settings.
 */
public final class GlobalSettings {

  /**
   * Private constructor.
   */
  private GlobalSettings() {
    // do nothing
  }

  /**
   * Returns the specified setting as a string.
   *
   * @param name The name of the property.
   * @return The corresponding settings, or <code>null</code> otherwise.
   */
  public static @Nullable String get(String name) {
    // All reads in this class go to the GLOBAL settings file, not the database one.
    return Settings.get(SettingsFile.GLOBAL, name);
  }

  /**
   * Returns the specified setting as a string.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static String get(String name, String def) {
    return getString(name, def);
  }

  /**
   * Returns the specified setting as a int.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static int get(String name, int def) {
    return getInt(name, def);
  }

  /**
   * Returns the specified setting as a string.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static String getString(String name, String def) {
    return Settings.getString(SettingsFile.GLOBAL, name, def);
  }

  /**
   * Returns the specified setting as a int.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static int getInt(String name, int def) {
    return Settings.getInt(SettingsFile.GLOBAL, name, def);
  }

  /**
   * Returns the specified setting as a long.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static long getLong(String name, long def) {
    return Settings.getLong(SettingsFile.GLOBAL, name, def);
  }

  /**
   * Returns the specified setting as a boolean.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static boolean getBoolean(String name, boolean def) {
    return Settings.getBoolean(SettingsFile.GLOBAL, name, def);
  }

  /**
   * @return The URL of the global template.
   */
  public static @Nullable String getGlobalTemplate() {
    // Reads the same "globalTemplate" key as the overload below. Keep the two in step if the key
    // is renamed.
    return get("globalTemplate");
  }

  /**
   * @param fallback The default global template to use if the global template
   *                 setting was not defined.
   * @return The URL of the global template.
   */
  public static String getGlobalTemplate(String fallback) {
    // The fallback is returned only when "globalTemplate" is not set.
    return getString("globalTemplate", fallback);
  }

  /**
   * @return The host of this server as defined by the `webSiteAddress` setting.
   *
   * @throws IllegalStateException If the setting is not defined
   */
  public static String getWebsiteAddress() {
    return Settings.getServerHost();
  }

  /**
   * @return The URL of this server without a trailing slash, e.g. "https://example.org" or
   *         "http://example.org:8080" (the port is left out when it is the default for the scheme).
   */
  public static String getBaseUrl() {
    return URLs.asString(getString("webSiteScheme", "http"), getWebsiteAddress(), Settings.getServerPort(), "");
  }

  /**
   * @return The prefix to use for site URIs as defined in the global settings.
   */
  public static String getSitePrefix() {
    // Returns "/ps" when "sitePrefix" is not defined.
    return getString("sitePrefix", "/ps");
  }

}
