package com.obvavik.common;

/**
 * An unchecked exception wrapping an error that should not happen in normal use, for example a
 * configuration or platform error.
 */
public final class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param cause The unexpected error.
   */
  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
