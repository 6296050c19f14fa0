/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.security;

/**
 * The Content-Security-Policy directives used by the application.
 */
public enum Directive {

  DEFAULT_SRC("default-src"),
  BASE_URI("base-uri"),
  CONNECT_SRC("connect-src"),
  FRAME_ANCESTORS("frame-ancestors"),
  FRAME_SRC("frame-src"),
  IMG_SRC("img-src"),
  OBJECT_SRC("object-src"),
  SCRIPT_SRC("script-src"),
  STYLE_SRC("style-src"),
  REPORT_URI("report-uri"),
  REPORT_TO("report-to");

  private final String directiveName;

  Directive(String name) {
    this.directiveName = name;
  }

  /**
   * @return the name of the directive in the header, e.g. "script-src".
   */
  @Override
  public String toString() {
    return this.directiveName;
  }

}
