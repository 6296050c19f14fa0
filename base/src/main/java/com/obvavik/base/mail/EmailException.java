package com.obvavik.base.mail;

/**
 * Thrown when an email cannot be built or sent.
 */
public final class EmailException extends Exception {

  private static final long serialVersionUID = 1L;

  public EmailException(String message) {
    super(message);
  }

  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
