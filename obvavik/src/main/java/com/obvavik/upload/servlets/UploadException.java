package com.obvavik.upload.servlets;

/**
 * Checked exception carrying the HTTP status to report for a failed upload.
 */
final class UploadException extends Exception {

  /**
   * As per Java documentation
   */
  private static final long serialVersionUID = 3897423839188570541L;

  /**
   * The HTTP Code for this exception.
   */
  private final int _code;

  /**
   * The code is an HTTP status, returned by httpCode() alongside the message.
   */
  public UploadException(int code, String message) {
    super(message);
    this._code = code;
  }

  public int httpCode() {
    return this._code;
  }

}
