/*
 * Implements the OAuth token endpoint over HTTP POST. Each request runs in one database
 * transaction. The client is checked by identifier and secret, its configured grant type is
 * matched against the requested one, scopes are narrowed, and the grant is resolved to a member
 * ID. An access token is then issued, with a refresh token and an OpenID ID token when those
 * apply. Success commits and writes a JSON token response. OAuth failures abort and return a 400
 * JSON error, while database failures go through handleError as server_error, and so do runtime
 * failures caught in doPost.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the actual OAuth services.
 */
public final class TokenServlet extends HttpServlet {

  private static final long serialVersionUID = 9193045986283724322L;

  private static final Logger LOGGER = LoggerFactory.getLogger(TokenServlet.class);

  /**
   * Runtime exceptions from token are turned into a JSON server_error response rather than being
   * thrown to the container.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    try {
      token(req, res);
    } catch (RuntimeException ex) {
      handleError(res, ex);
    }
  }

  private void token(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // When no database is available, the method returns at once and writes nothing more itself.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // The transaction starts before the request is parsed, so every failure from here on reaches
      // the catch blocks that abort it.
      tr.begin();
      TokenRequest oauth = TokenRequest.newInstance(req);

      // Retrieve client
      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);

      // Retrieve client secret and match to client
      String secret = oauth.getClientSecret();
      // An unknown client and a wrong secret both produce the same error message.
      if (client == null || !client.isClientSecret(secret))
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Incorrect credentials");

      // Determine grant type
      GrantType grantType = oauth.getGrantType();
      // The client's registered grant type limits which grants it may request; see
      // isAuthorizedClient.
      if (!isAuthorizedClient(grantType, client))
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unauthorized for this grant type");

      // Determine scope
      Set<Scope> scopes = getDefaultScopes(oauth, client);
      // Without a scope parameter, the defaults are used as they are and updatedScope stays false.
      // With one, the requested scopes are filtered against the defaults, and updatedScope is set
      // when the result differs from the request. For example, requesting "a b" when only "a" is
      // allowed yields {a} and sets the flag.
      boolean updatedScope = false;
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        Set<Scope> defaults = scopes;
        scopes = Scope.filterScopes(oauth.getScopes(), defaults);
        updatedScope = !scopes.equals(oauth.getScopes());
      }

      // Retrieve the member ID for the grant type
      long memberId = getMemberId(db, grantType, client, oauth, SecurityUtils.getRemoteIP(req));

      // Create an access token
      AccessTokenManager tokens = AccessTokenManager.singleton();
      // The access token carries the granted scopes joined by single spaces.
      AccessToken accessToken = tokens.issue(client, memberId, Scope.join(" ", scopes));

      // Update last login
      Member mem = DatabaseQuery.getMemberById(db, memberId);
      // The last-login update and the authentication log entry only happen when the member ID
      // resolves to a stored member.
      if (mem != null) {
        mem.setLastLogin(new Date());

        // Log authentication event
        SecurityLog.setupUser(mem);
        SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "OAuth token created");
      }

      // Return OAuth response
      TokenResponse response = new TokenResponse(HttpServletResponse.SC_OK)
          .setAccessToken(accessToken.token())
          .setExpiresIn(accessToken.maxAge(TimeUnit.SECONDS), TimeUnit.SECONDS)
          .setTokenType("bearer");

      // The result is null when no refresh token applies; the response then has no refresh_token
      // field.
      PersistentToken refreshToken = getNewRefreshToken(db, oauth, memberId, client);
      if (refreshToken != null) {
        assert refreshToken.getActualToken() != null;
        response.setRefreshToken(refreshToken.getActualToken());
      }

      // Always provide list of scopes if it has changed
      if (updatedScope) {
        response.setScope(Scope.join(" ", scopes));
      }

      // Check if OpenID audience and issue ID token
      if (scopes.contains(Scope.OPENID)) {
        // The ID token's subject is the member ID written as a decimal string.
        String subject = Long.toString(memberId);
        ClaimsProvider provider = new ClaimsProvider();
        JWTClaimSet claimSet = provider.getClaims(db, memberId, scopes);
        // No ID token is added when the claims provider returns null, even if the openid scope was
        // granted.
        if (claimSet != null) {
          IDToken token = new IDToken.Builder(claimSet)
              .iss("https://self-issued.me")                             // required
              .sub(subject)                                      // required
              .aud(client.getIdentifier())                            // required
              .exp((System.currentTimeMillis() / 1000) + (60 * 60)) // required
              .build(JWTAlgorithm.HS256, secret.getBytes());
          // The ID token expires one hour after issue: the current time in seconds plus 3600.
          response.setIDToken(token.token());
        }
      }

      // All good: commit transaction
      tr.commit();
      // The response is written only after the commit succeeds, so a committed token is never lost
      // to a failed commit that was already reported as success.
      response.toJSONMessage(res);

    } catch (OAuthException ex) {
      // OAuth errors roll back all work in this request, including any issued or refreshed tokens,
      // and answer with HTTP 400.
      tr.abort();
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, ex.getMessage());
      OAuthResponse r = new OAuthErrorResponse(HttpServletResponse.SC_BAD_REQUEST).error(ex);
      r.toJSONMessage(res);

    } catch (DatabaseException ex) {
      // Database failures are also rolled back but are reported to the client only as a generic
      // server_error.
      tr.abort();
      handleError(res, ex);
    } finally {
      // The database is closed on every path through the try block.
      db.close();
      db = null;
    }
  }

  /**
   * Maps each client grant type to the grants it allows. authorization_code and password clients
   * may also use refresh_token, client_credentials clients only their own grant, and any other
   * configured type is refused.
   */
  private static boolean isAuthorizedClient(GrantType grantType, Client client) {
    switch (client.getGrantType()) {
      case authorization_code:
        return GrantType.authorization_code == grantType || GrantType.refresh_token == grantType;
      case client_credentials:
        return GrantType.client_credentials == grantType;
      case password:
        return GrantType.password == grantType || GrantType.refresh_token == grantType;
      default:
        return false;
    }
  }

  /**
   * Resolves the authenticated member for the grant, throwing invalid_grant whenever the grant
   * cannot be honoured. Each branch gets the ID from a different source: the authorization code,
   * the refresh token record, the client's bound member, or a password check.
   */
  private static long getMemberId(Database db, GrantType grantType, Client client, TokenRequest oauth, String remoteIP) throws OAuthException, DatabaseException {

    // Authorization Code, return user ID
    if (GrantType.authorization_code == grantType) {
      String code = oauth.getCode();
      String redirectURI = oauth.getRedirectURI();
      // When the request has no redirect URI, the client's registered one is used for the match
      // instead.
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      }

      CodeManager codes = CodeManager.singleton();
      // The code must match both this client and the redirect URI; a null result covers unknown
      // codes and mismatches alike.
      AuthorizationCode ac = codes.consumeIfMatch(code, client.getIdentifier(), redirectURI);
      if (ac == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code rejected");
      return ac.getMemberId();

    // Refresh token, return user ID
    } else if (GrantType.refresh_token == grantType) {
      String code = oauth.getRefreshToken();
      // Refresh tokens are looked up together with the client identifier, so a token issued to
      // another client is rejected.
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, code, client.getIdentifier());
      if (refreshToken == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
      return refreshToken.getMemberId();

    // Client credentials, retrieve user ID bound to the client
    } else if (GrantType.client_credentials == grantType) {
      Member delegated = client.getMember();
      if (delegated == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Client not bound to any member");
      return delegated.getId();

    // Password, retrieve username and password from request, authenticate against database
    } else if (GrantType.password == grantType) {
      String username = oauth.getUsername();
      String password = oauth.getPassword();
      Member delegated = null;
      try {
        // The remote IP is passed to the password check along with the username and password.
        boolean ok = SecurityUtils.checkPassword(db, new String[] { username, password }, remoteIP);
        if (ok) {
          // A username with '@' after the first character is looked up as an email. For example,
          // "a@b" uses the email lookup, while "@a" uses the username lookup.
          if (username.indexOf('@') > 0) {
            delegated = DatabaseQuery.getMemberByEmail(db, username);
          } else {
            delegated = DatabaseQuery.getMemberByUsername(db, username);
          }
        }
      } catch (LockedAccountException ex) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Locked account");
      }

      // Check member
      if (delegated == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Invalid credentials");
      // Even with correct credentials, a disabled member gets no token.
      if (MemberRule.isMemberDisabled(delegated))
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Member disabled");
      return delegated.getId();

      // Unsupported grant type
    } else {
      // Any other grant type is rejected here.
      throw OAuthException.error(OAuthErrorType.invalid_grant, "The provided authorization grant or refresh token is invalid");
    }
  }

  /**
   * Decides whether to return a new refresh token. authorization_code and password grants always
   * get a new one. A refresh_token grant gets one only when the current refresh token is close to
   * expiring. Otherwise the result is null.
   */
  private static @Nullable PersistentToken getNewRefreshToken(Database db, TokenRequest request, long memberId, Client client) throws OAuthException, DatabaseException {

    // No refresh token is issued when the client's refresh lifetime is zero or less, or when the
    // client uses client_credentials.
    if (client.getRefreshTokenMaxAge(TimeUnit.MINUTES) <= 0 || client.getGrantType() == GrantType.client_credentials) return null;

    PersistentToken newRefreshToken = null;
    // The new token takes its scope from client.getScope(), not from the scopes granted in this
    // request.
    if (GrantType.authorization_code == request.getGrantType() || GrantType.password == request.getGrantType()) {
      Member member = DatabaseQuery.getMemberById(db, memberId);

      // Create persistent OAuth token
      newRefreshToken = PersistentToken.issueRefreshToken(db, client, member, client.getScope());
    } else if (GrantType.refresh_token == request.getGrantType()) {
      String code = request.getRefreshToken();
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, code, client.getIdentifier());
      if (refreshToken == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");

      // Access token expires in
      long accessTokenExpires = System.currentTimeMillis() + client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS) * 2;
      // Near expiry means the refresh token has expired by now plus twice the access token
      // lifetime. For example, with a one-hour access token, a refresh token expiring within the
      // next two hours is replaced.
      boolean expiresSoon = refreshToken.hasExpiredAt(new Date(accessTokenExpires));
      if (expiresSoon) {
        newRefreshToken = PersistentToken.issueRefreshToken(db, client, refreshToken.getMember(), refreshToken.getScope());
      }
    }
    return newRefreshToken;
  }

  /**
   * The cause is logged in full, but the client only receives a server_error, whose HTTP status
   * comes from the exception.
   */
  private static void handleError(HttpServletResponse res, Exception ex) throws IOException {
    LOGGER.error("Unable to issue token caused by Internal error: {}", ex.getMessage(), ex);
    // Error, so create an error message
    OAuthException error = OAuthException.error(OAuthErrorType.server_error);
    OAuthResponse r = new OAuthErrorResponse(error.getResponseStatus()).error(error);
    r.toJSONMessage(res);
  }

  /**
   * For authorization_code grants, the scopes come from the stored code; for every other grant,
   * they come from the client.
   */
  private Set<Scope> getDefaultScopes(TokenRequest oauth, Client client) {
    if (GrantType.authorization_code == oauth.getGrantType()) {
      CodeManager codes = CodeManager.singleton();
      String code = oauth.getCode();
      AuthorizationCode ac = codes.get(code);
      // An unknown code yields no default scopes. getMemberId later rejects that code, so the
      // empty set is never used to issue a token.
      if (ac == null) return Collections.emptySet();
      return ac.getScopes();
    } else {
      return client.getScopes();
    }
  }

}
