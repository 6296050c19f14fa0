package com.obvavik.action;

/**
 * Thrown when a batch action cannot be created, initialised or run.
 *
 * <p>An exception with only a message reports a problem with the request (a client error, such as
 * a missing or invalid parameter); one with a cause reports a failure of the server.
 */
public final class ActionException extends Exception {

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = -2340873297915271350L;

  /**
   * Whether the request was at fault.
   */
  private final boolean clientError;

  /**
   * @param message The message, reported as a client error.
   */
  public ActionException(String message) {
    super(message);
    this.clientError = true;
  }

  /**
   * @param message The message.
   * @param cause The exception that caused the failure, reported as a server error.
   */
  public ActionException(String message, Exception cause) {
    super(message, cause);
    this.clientError = false;
  }

  /**
   * @return <code>true</code> if the request was at fault; <code>false</code> for a server error.
   */
  public boolean isClientError() {
    return this.clientError;
  }

}
