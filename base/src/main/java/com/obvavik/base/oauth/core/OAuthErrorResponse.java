package com.obvavik.base.oauth.core;

/**
 * An OAuth error response: <code>error</code> and <code>error_description</code>.
 */
public final class OAuthErrorResponse extends OAuthResponse {

  public OAuthErrorResponse(int status) {
    super(status);
  }

  /**
   * @return this response with the error.
   */
  public OAuthResponse error(OAuthException ex) {
    put("error", ex.getErrorType().name());
    put("error_description", ex.getDescription());
    return this;
  }

}
