package com.obvavik.publishapi;

/**
 * Thrown when a call to the publishing API fails, for example when a PSML transformation cannot be
 * run.
 */
public class ObvavikException extends Exception {

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 6125871325402815961L;

  public ObvavikException(String message) {
    super(message);
  }

  public ObvavikException(String message, Throwable cause) {
    super(message, cause);
  }

}
