// Stand-in for the outside library org.obvavik.flint (class IndexOpenException), written from its callers.
package org.obvavik.flint;

/**
 * Thrown when an index cannot be opened because another writer holds its lock.
 */
public class IndexOpenException extends IndexException {

  private static final long serialVersionUID = 1L;

  public IndexOpenException(String message, Throwable cause) {
    super(message, cause);
  }

}
