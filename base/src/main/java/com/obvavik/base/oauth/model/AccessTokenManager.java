package com.obvavik.base.oauth.model;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues, keeps and revokes the OAuth access tokens; expired tokens are purged every 10 minutes.
 */
public final class AccessTokenManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccessTokenManager.class);

  /** Bytes of randomness in a token. */
  private static final int TOKEN_BYTES = 32;

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

  private volatile @Nullable OffsetDateTime lastPurged;

  private @Nullable ScheduledExecutorService purger;

  private AccessTokenManager() {
  }

  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a token for the member to the client, lasting the client's access token lifetime.
   */
  public AccessToken issue(Client client, long memberId, @Nullable String scope) {
    startPurge();
    Instant now = Instant.now();
    String value = Passwords.randomBytes(TOKEN_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken token = new AccessToken(value, client.getIdentifier(), memberId, scope, now,
        now.plusMillis(client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS)));
    this.tokens.put(value, token);
    return token;
  }

  /**
   * @return the token, <code>null</code> if unknown or expired.
   */
  public @Nullable AccessToken get(@Nullable String token) {
    if (token == null) return null;
    AccessToken t = this.tokens.get(token);
    if (t != null && t.hasExpired()) {
      this.tokens.remove(token);
      return null;
    }
    return t;
  }

  /**
   * @return the token revoked, <code>null</code> if there was none.
   */
  public @Nullable AccessToken revoke(String token) {
    return this.tokens.remove(token);
  }

  /**
   * Revokes the tokens matching a pattern where <code>*</code> stands for any characters.
   *
   * @param pattern  The token pattern
   * @param clientId The client the tokens must be issued to (empty for any)
   * @param memberId The member the tokens must be for (-1 for any)
   *
   * @return the last token revoked, <code>null</code> if none matched.
   */
  public @Nullable AccessToken revoke(String pattern, String clientId, long memberId) {
    Pattern p = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    AccessToken revoked = null;
    for (AccessToken t : new ArrayList<>(this.tokens.values())) {
      if (p.matcher(t.token()).matches() && (clientId.isEmpty() || clientId.equals(t.getClientId()))
          && (memberId == -1 || memberId == t.getMemberId())) {
        this.tokens.remove(t.token());
        revoked = t;
      }
    }
    return revoked;
  }

  /**
   * @param from The index of the first token (from 0)
   * @param to   The index after the last token
   *
   * @return the tokens in that range, by expiry.
   */
  public Collection<AccessToken> listTokens(int from, int to) {
    List<AccessToken> all = new ArrayList<>(this.tokens.values());
    all.sort(Comparator.comparing(AccessToken::getExpires));
    int start = Math.max(0, Math.min(from, all.size()));
    return new ArrayList<>(all.subList(start, Math.max(start, Math.min(to, all.size()))));
  }

  public String getTotalTokens() {
    return Integer.toString(this.tokens.size());
  }

  /**
   * @return when expired tokens were last purged; <code>null</code> before the first purge.
   */
  public @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  /**
   * Removes the expired tokens.
   */
  public void purge() {
    this.tokens.values().removeIf(AccessToken::hasExpired);
    this.lastPurged = OffsetDateTime.now();
  }

  /**
   * Stops purging and forgets all tokens.
   */
  public synchronized void destroy() {
    if (this.purger != null) this.purger.shutdownNow();
    this.purger = null;
    this.tokens.clear();
  }

  private synchronized void startPurge() {
    if (this.purger != null) return;
    this.purger = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "access-token-purge");
      t.setDaemon(true);
      return t;
    });
    this.purger.scheduleAtFixedRate(() -> {
      try {
        purge();
      } catch (RuntimeException ex) {
        LOGGER.warn("Unable to purge access tokens", ex);
      }
    }, 10, 10, TimeUnit.MINUTES);
  }

}
