package com.obvavik.base.oauth.model;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Scope;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Issues and keeps the OAuth authorization codes; a code lasts 10 minutes and is used once.
 */
public final class CodeManager {

  /** How long a code may be used (RFC 6749 recommends at most 10 minutes). */
  static final Duration LIFETIME = Duration.ofMinutes(10);

  private static final CodeManager SINGLETON = new CodeManager();

  private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

  private CodeManager() {
  }

  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * @return a new code granted by the member to the client.
   */
  public String issue(String clientId, @Nullable String redirectURI, long memberId, Set<Scope> scopes) {
    this.codes.values().removeIf(AuthorizationCode::hasExpired);
    String code = Passwords.randomBytes(24, BinaryFormat.BASE_64_URL);
    Set<Scope> copy = scopes.isEmpty() ? EnumSet.noneOf(Scope.class) : EnumSet.copyOf(scopes);
    this.codes.put(code, new AuthorizationCode(clientId, redirectURI, memberId, copy, Instant.now().plus(LIFETIME)));
    return code;
  }

  /**
   * @return the code, <code>null</code> if unknown or expired; it stays usable.
   */
  public @Nullable AuthorizationCode get(@Nullable String code) {
    if (code == null) return null;
    AuthorizationCode ac = this.codes.get(code);
    return ac != null && !ac.hasExpired() ? ac : null;
  }

  /**
   * Uses the code: it is removed whether it matches or not, so it cannot be tried again.
   *
   * @return the code if it was granted to this client with this redirect URI and has not expired.
   */
  public @Nullable AuthorizationCode consumeIfMatch(@Nullable String code, @Nullable String clientId, @Nullable String redirectURI) {
    if (code == null) return null;
    AuthorizationCode ac = this.codes.remove(code);
    return ac != null && !ac.hasExpired() && ac.matches(clientId, redirectURI) ? ac : null;
  }

  /**
   * Forgets all codes.
   */
  public void destroy() {
    this.codes.clear();
  }

}
