package com.obvavik.base.oauth.model;

import com.obvavik.db.oauth.Scope;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth authorization code, granted by a member to a client, used once to get a token.
 */
public final class AuthorizationCode {

  private final String clientId;

  private final @Nullable String redirectURI;

  private final long memberId;

  private final Set<Scope> scopes;

  private final Instant expires;

  AuthorizationCode(String clientId, @Nullable String redirectURI, long memberId, Set<Scope> scopes, Instant expires) {
    this.clientId = clientId;
    this.redirectURI = redirectURI;
    this.memberId = memberId;
    this.scopes = scopes;
    this.expires = expires;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public Set<Scope> getScopes() {
    return Collections.unmodifiableSet(this.scopes);
  }

  boolean hasExpired() {
    return !Instant.now().isBefore(this.expires);
  }

  /**
   * @return <code>true</code> if the code was granted to the client with this redirect URI.
   */
  boolean matches(@Nullable String clientId, @Nullable String redirectURI) {
    return this.clientId.equals(clientId) && (this.redirectURI == null || this.redirectURI.equals(redirectURI));
  }

}
