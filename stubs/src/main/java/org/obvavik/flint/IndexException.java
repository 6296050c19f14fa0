// Stand-in for the outside library org.obvavik.flint (class IndexException), written from its callers.
package org.obvavik.flint;

/**
 * Thrown when content cannot be indexed or an index cannot be read or written.
 */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  public IndexException(String message) {
    super(message);
  }

  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }

}
