// Stand-in for the outside library org.obvavik.diffx (class DiffXException), written from its callers.
package org.obvavik.diffx;

/**
 * Thrown when the XML diff tool fails.
 */
public class DiffXException extends Exception {

  private static final long serialVersionUID = 1L;

  public DiffXException(String message, Throwable cause) {
    super(message, cause);
  }

}
