// Stand-in for the outside library org.obvavik.diffx (class DiffException), written from its callers.
package org.obvavik.diffx;

/**
 * Thrown when two XML documents cannot be compared.
 */
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }

  public DiffException(String message) {
    super(message);
  }

}
