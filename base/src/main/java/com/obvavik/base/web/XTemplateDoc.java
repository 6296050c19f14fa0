package com.obvavik.base.web;

/**
 * An XSLT template for XTemplate pages, given by its path relative to the folder of the site's
 * templates, for example "MoveURIs/MoveURIs.xsl".
 */
public final class XTemplateDoc {

  private final String path;

  /**
   * @param path The path of the XSLT relative to the templates folder
   */
  public XTemplateDoc(String path) {
    this.path = path;
  }

  /**
   * @return the path of the XSLT relative to the templates folder
   */
  public String getPath() {
    return this.path;
  }

  @Override
  public String toString() {
    return this.path;
  }

}
