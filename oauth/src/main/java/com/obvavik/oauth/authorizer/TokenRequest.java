package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.oauth.Scope;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A request to the token endpoint (RFC 6749, section 4): the client credentials, the grant type
 * and the parameters of that grant.
 *
 * <p>The client authenticates with HTTP Basic authentication or with the <code>client_id</code>
 * and <code>client_secret</code> parameters.
 */
public final class TokenRequest {

  private final HttpServletRequest req;

  private final String clientId;

  private final String clientSecret;

  private final GrantType grantType;

  private TokenRequest(HttpServletRequest req, String clientId, String clientSecret, GrantType grantType) {
    this.req = req;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.grantType = grantType;
  }

  /**
   * @param req The HTTP request sent to the token endpoint
   *
   * @return the token request
   *
   * @throws OAuthException if the client credentials, the grant type or a parameter it requires are
   *                        missing or invalid
   */
  public static TokenRequest newInstance(HttpServletRequest req) throws OAuthException {
    String clientId = req.getParameter(OAuthParameter.client_id.name());
    String clientSecret = req.getParameter(OAuthParameter.client_secret.name());
    String authorization = req.getHeader("Authorization");
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String credentials;
      try {
        credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
        throw OAuthException.error(OAuthErrorType.invalid_client, "Malformed authorization header");
      }
      int colon = credentials.indexOf(':');
      if (colon < 0)
        throw OAuthException.error(OAuthErrorType.invalid_client, "Malformed authorization header");
      clientId = credentials.substring(0, colon);
      clientSecret = credentials.substring(colon + 1);
    }
    if (isEmpty(clientId) || isEmpty(clientSecret))
      throw OAuthException.error(OAuthErrorType.invalid_client, "Missing client credentials");

    String type = req.getParameter(OAuthParameter.grant_type.name());
    if (isEmpty(type))
      throw OAuthException.error(OAuthErrorType.invalid_request, "Missing grant_type");
    GrantType grantType;
    try {
      grantType = GrantType.valueOf(type);
    } catch (IllegalArgumentException ex) {
      throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant type " + type);
    }

    // The parameters each grant type requires
    switch (grantType) {
      case authorization_code:
        require(req, OAuthParameter.code);
        break;
      case refresh_token:
        require(req, OAuthParameter.refresh_token);
        break;
      case password:
        require(req, OAuthParameter.username);
        require(req, OAuthParameter.password);
        break;
      default:
    }
    return new TokenRequest(req, clientId, clientSecret, grantType);
  }

  public String getClientId() {
    return this.clientId;
  }

  public String getClientSecret() {
    return this.clientSecret;
  }

  public GrantType getGrantType() {
    return this.grantType;
  }

  /**
   * @return the scopes requested (space-separated <code>scope</code> parameter), empty if none
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  public @Nullable String getCode() {
    return getParameter(OAuthParameter.code);
  }

  public @Nullable String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  public @Nullable String getRefreshToken() {
    return getParameter(OAuthParameter.refresh_token);
  }

  public @Nullable String getUsername() {
    return getParameter(OAuthParameter.username);
  }

  public @Nullable String getPassword() {
    return getParameter(OAuthParameter.password);
  }

  /**
   * @return the value of the parameter in the request or <code>null</code>
   */
  public @Nullable String getParameter(OAuthParameter parameter) {
    return this.req.getParameter(parameter.name());
  }

  private static void require(HttpServletRequest req, OAuthParameter parameter) throws OAuthException {
    if (isEmpty(req.getParameter(parameter.name())))
      throw OAuthException.error(OAuthErrorType.invalid_request, "Missing " + parameter.name());
  }

  private static boolean isEmpty(@Nullable String value) {
    return value == null || value.isEmpty();
  }

}
