package com.obvavik.service;

/**
 * Raised when a request cannot be mapped to a service, for example with an invalid HTTP method
 * override.
 */
public final class ServiceException extends Exception {

  private static final long serialVersionUID = -6023871440296452113L;

  /**
   * @param message The message
   */
  public ServiceException(String message) {
    super(message);
  }

}
