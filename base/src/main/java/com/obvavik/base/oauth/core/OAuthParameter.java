package com.obvavik.base.oauth.core;

/**
 * The parameters of OAuth 2.0 requests (RFC 6749), named as sent.
 */
public enum OAuthParameter {

  client_id, client_secret, grant_type, code, redirect_uri, refresh_token, username, password, scope, state;

}
