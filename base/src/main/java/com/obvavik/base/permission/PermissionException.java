package com.obvavik.base.permission;

/**
 * Thrown when the permission check for a request cannot be determined.
 */
public class PermissionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PermissionException(String message) {
    super(message);
  }

  public PermissionException(String message, Throwable cause) {
    super(message, cause);
  }

}
