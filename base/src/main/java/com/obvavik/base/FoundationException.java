package com.obvavik.base;

/**
 * A checked exception raised by the foundation classes (XML parsing, group properties, ...)
 * wrapping the lower level cause.
 */
public class FoundationException extends Exception {

  private static final long serialVersionUID = 3171946521468927045L;

  /**
   * @param message The message
   */
  public FoundationException(String message) {
    super(message);
  }

  /**
   * @param message The message
   * @param cause   The wrapped exception
   */
  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause The wrapped exception
   */
  public FoundationException(Throwable cause) {
    super(cause);
  }

}
