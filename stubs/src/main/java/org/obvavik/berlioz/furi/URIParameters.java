/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.furi;

/**
 * The values used to expand the pattern of a matched service into a path; the variables are
 * set with {@link #set(String, String)} and the pattern is expanded by {@link org.obvavik.furi.URIPattern}.
 */
public class URIParameters extends org.obvavik.furi.URIParameters {

  /**
   * Creates empty parameters.
   */
  public URIParameters() {
    super();
  }

}
