package com.obvavik.common.io;

/**
 * Each zone maps a template to a folder relative to the webapp root; the folder must start with
 * "/" because locations are matched against it by prefix.
 */
public interface KitZone {

  /**
   * Returns the default template folder for this zone.
   *
   * @return The default template folder for this zone.
   */
  String folder();

  /**
   * Returns the folder for this zone for the specified template.
   *
   * @param template  The template
   *
   * @return The folder for this zone for the specified template.
   */
  String folder(Kit template);
}
