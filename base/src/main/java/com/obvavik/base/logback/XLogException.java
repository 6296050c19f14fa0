package com.obvavik.base.logback;

/**
 * Thrown when an X-log cannot be read or summarised.
 */
public final class XLogException extends Exception {

  private static final long serialVersionUID = 1L;

  public XLogException(String message) {
    super(message);
  }

  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
