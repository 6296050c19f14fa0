package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

/**
 * A successful response of the token endpoint (RFC 6749, section 5.1, and OpenID Connect for the
 * ID token).
 */
public final class TokenResponse extends OAuthResponse {

  /**
   * @param status The HTTP status of the response
   */
  public TokenResponse(int status) {
    super(status);
  }

  public TokenResponse setAccessToken(String token) {
    put("access_token", token);
    return this;
  }

  public TokenResponse setTokenType(String type) {
    put("token_type", type);
    return this;
  }

  /**
   * Sets the lifetime of the access token, sent in seconds.
   */
  public TokenResponse setExpiresIn(long duration, TimeUnit unit) {
    put("expires_in", unit.toSeconds(duration));
    return this;
  }

  public void setRefreshToken(String token) {
    put("refresh_token", token);
  }

  /**
   * @param scope The space-separated scopes granted
   */
  public void setScope(String scope) {
    put("scope", scope);
  }

  public void setIDToken(String token) {
    put("id_token", token);
  }

}
