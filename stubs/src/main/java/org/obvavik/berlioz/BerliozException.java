/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz;

/**
 * Signals that the UI framework could not load its configuration or run a content generator.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The error message
   */
  public BerliozException(String message) {
    super(message);
  }

  /**
   * @param message The error message
   * @param cause   The underlying error
   */
  public BerliozException(String message, Exception cause) {
    super(message, cause);
  }

}
