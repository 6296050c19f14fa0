// Stand-in for the outside library org.obvavik.diffx (enum WhiteSpaceProcessing), written from its callers.
package org.obvavik.diffx.config;

/**
 * How white space in text is treated when comparing XML.
 */
public enum WhiteSpaceProcessing {

  /** White space is kept and compared like any other text. */
  PRESERVE

}
