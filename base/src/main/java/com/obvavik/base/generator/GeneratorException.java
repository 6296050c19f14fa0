package com.obvavik.base.generator;

/**
 * Raised by a generator when it cannot produce its output.
 */
public class GeneratorException extends Exception {

  private static final long serialVersionUID = -2915637364529402148L;

  /**
   * @param message The message
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param message The message
   * @param cause   The cause
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause The cause, its message is used as the message
   */
  public GeneratorException(Throwable cause) {
    super(cause != null ? cause.getMessage() : null, cause);
  }

}
