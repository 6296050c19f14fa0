package com.obvavik.base.web;

/**
 * An error to report to the user of a legacy servlet: a message and the details it is about.
 */
public final class Error {

  private final String message;

  private final String details;

  /**
   * @param message The error message
   * @param details The details (for example the content that was rejected)
   */
  public Error(String message, String details) {
    this.message = message;
    this.details = details;
  }

  /**
   * @param ex The exception to report, its message is used and its stack trace as details
   */
  public Error(Exception ex) {
    this(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName(), WebUtilities.getStackTrace(ex, false));
  }

  /**
   * @return the error message
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * @return the details, may be <code>null</code>
   */
  public String getDetails() {
    return this.details;
  }

}
