package com.obvavik.load.servlets;

/**
 * An exception thrown when something goes wrong with the upload processor.
 *
 */
public final class UploadException extends Exception {

  /**
   * As per requirement for Serializable classes
   */
  private static final long serialVersionUID = 3897423839188570541L;

  /**
   * The HTTP code to return for that error.
   */
  private final int _code;

  /**
   * Create a new exception with this code and message.
   */
  public UploadException(int code, String message) {
    super(message);
    // Keeps the HTTP status so the handler can send it instead of a generic error.
    _code = code;
  }

  /**
   * @return the HTTP corresponding to the code.
   */
  public int httpCode() {
    return _code;
  }
}
