package com.obvavik.common.properties;

/**
 * An enumeration of the various settings files for property files in `WEB-INF/config/` and `WEB-INF/sysconfig`
 */
public enum SettingsFile {
  /**
   * Each constant's name is the base file name; filename() adds ".properties", so GROUP maps to
   * group.properties.
   */
  GLOBAL("global"),
  GLOBAL_DEFAULT("globalDefault"),
  JDO("jdo"),
  DATABASE("database"),
  TEMPLATE("template"),
  MIME("mime"),
  INDEX("index"),
  GROUP("group"),
  GROUP_DEFAULT("groupDefault"),
  PROJECT("project"),
  PROJECT_DEFAULT("projectDefault");

  private final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }

  public String filenameNoExtension() {
    return filename;
  }

  /**
   * The folder a file lives in is not decided here but by Settings.configDirectory.
   */
  public String filename() {
    return filename+".properties";
  }

}
