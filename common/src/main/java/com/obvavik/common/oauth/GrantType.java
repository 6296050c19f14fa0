package com.obvavik.common.oauth;

/**
 * The OAuth 2.0 grant types (RFC 6749), named as the values of the "grant_type" parameter.
 */
public enum GrantType {

  /** Authorization code grant (RFC 6749 section 4.1) */
  authorization_code,

  /** Resource owner password credentials grant (RFC 6749 section 4.3) */
  password,

  /** Client credentials grant (RFC 6749 section 4.4) */
  client_credentials,

  /** Refreshing an access token (RFC 6749 section 6) */
  refresh_token

}
