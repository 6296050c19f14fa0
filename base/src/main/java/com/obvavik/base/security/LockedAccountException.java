package com.obvavik.base.security;

/**
 * Thrown when a member tries to sign in to an account locked after repeated failed attempts.
 */
public class LockedAccountException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String username;

  public LockedAccountException(String username) {
    super("Account " + username + " is locked");
    this.username = username;
  }

  /**
   * @return the username of the locked account.
   */
  public String getLockedUsername() {
    return this.username;
  }

}
