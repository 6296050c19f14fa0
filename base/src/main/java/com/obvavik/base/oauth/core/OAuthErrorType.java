package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 error codes (RFC 6749, section 5.2) with the HTTP status they are sent with.
 */
public enum OAuthErrorType {

  invalid_request(400),
  invalid_client(401),
  invalid_grant(400),
  unauthorized_client(400),
  unsupported_grant_type(400),
  invalid_scope(400),
  access_denied(403),
  server_error(500);

  private final int status;

  OAuthErrorType(int status) {
    this.status = status;
  }

  /**
   * @return the HTTP status of a response with this error.
   */
  public int status() {
    return this.status;
  }

}
