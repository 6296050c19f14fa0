package com.obvavik.developer.config;

import java.io.File;

/**
 * Resource type.
 */
public enum ResourceType {

  /**
   * XML file.
   */
  XML("text/xml", new String[] {"xml"}),

  /**
   * XSLT files.
   */
  XSLT("text/xml", new String[] {"xsl", "xslt"}),

  /**
   * CSS files.
   */
  CSS("text/css", new String[] {"css"}),

  /**
   * Javascript files.
   */
  JAVASCRIPT("application/javascript", new String[] {"js"}),

  /**
   * JSON files.
   */
  JSON("application/json", new String[] {"json"}),

  /**
   * Properties files.
   */
  PROPERTIES("text/plain", new String[] {"prp", "properties"}),

  /**
   * Other types of files.
   */
  UNKNOWN("text/plain", new String[] {});

  /**
   * The MIME type for this resource type.
   */
  private final String _mime;

  /**
   * The list of known extensions for this resource type.
   */
  private final String[] _extensions;


  private ResourceType(String mime, String[] extensions) {
    this._mime = mime;
    this._extensions = extensions;
  }

  public String getMimeType() {
    return this._mime;
  }

  @Override
  public String toString() {
    // The lowercase constant name, e.g. JAVASCRIPT prints as "javascript".
    return this.name().toLowerCase();
  }

  /**
   * Returns the resource type based on the file extension.
   *
   * @param file The file whose extension must be checked
   *
   * @return the matching resource type or UNKNOWN if no known extension match
   */
  public static ResourceType getType(File file) {
    String name = file.getName();
    // dot is the index just after the last '.', so 0 means no dot: "README" gives UNKNOWN, "a.XSL"
    // gives XSLT, and "a." gives an empty extension and UNKNOWN.
    int dot = name.lastIndexOf('.') + 1;
    if (dot <= 0) return UNKNOWN;
    String ext = name.substring(dot);
    // Constants are scanned in declaration order, and the first extension match wins.
    for (ResourceType type : values()) {
      for (String candidate : type._extensions) {
        if (candidate.equalsIgnoreCase(ext)) return type;
      }
    }
    return UNKNOWN;
  }

}
