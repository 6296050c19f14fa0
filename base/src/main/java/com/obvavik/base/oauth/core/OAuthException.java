/*
 * Carries an OAuth error type and an optional description, built only through the two static
 * factories, and gives the HTTP status to answer with from the type, for example 401 for
 * invalid_client.
 */
package com.obvavik.base.oauth.core;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth error to report to the client.
 */
public final class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType type;

  private final @Nullable String description;

  private OAuthException(OAuthErrorType type, @Nullable String description) {
    // With a description the message reads like "invalid_grant: code expired"; without one it is
    // just the type name.
    super(description != null ? type.name() + ": " + description : type.name());
    this.type = type;
    this.description = description;
  }

  public static OAuthException error(OAuthErrorType type, String description) {
    return new OAuthException(type, description);
  }

  public static OAuthException error(OAuthErrorType type) {
    return new OAuthException(type, null);
  }

  public OAuthErrorType getErrorType() {
    return this.type;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  /**
   * @return the HTTP status for this error.
   */
  public int getResponseStatus() {
    return this.type.status();
  }

}
