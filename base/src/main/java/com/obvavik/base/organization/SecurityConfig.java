package com.obvavik.base.organization;

import com.obvavik.db.oauth.PersistentToken;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The security settings of the organization: who may sign in, the emails members may have and
 * how long member tokens last.
 */
public final class SecurityConfig {

  /** The types of member tokens, as the purposes of persistent tokens. */
  public enum TokenType {
    remember_me, activate_member, change_email, reset_password;

    Duration defaultExpiration() {
      return Duration.ofMillis(PersistentToken.Purpose.valueOf(name()).lifetime(TimeUnit.MILLISECONDS));
    }
  }

  static final SecurityConfig DEFAULT = new SecurityConfig(Collections.emptyList(), Collections.emptyList(),
      Collections.emptyList(), Collections.emptyMap());

  private final List<String> loginGroups;
  private final List<String> loginProjects;
  private final List<String> emailDomains;
  private final Map<TokenType, Duration> tokenExpirations;

  SecurityConfig(List<String> loginGroups, List<String> loginProjects, List<String> emailDomains,
      Map<TokenType, Duration> expirations) {
    this.loginGroups = loginGroups;
    this.loginProjects = loginProjects;
    this.emailDomains = emailDomains;
    this.tokenExpirations = new EnumMap<>(TokenType.class);
    for (TokenType type : TokenType.values()) {
      this.tokenExpirations.put(type, expirations.getOrDefault(type, type.defaultExpiration()));
    }
  }

  /**
   * @return the groups whose members may sign in; empty when all members may.
   */
  public List<String> getLoginGroups() {
    return this.loginGroups;
  }

  /**
   * @return the projects whose members may sign in; empty when all members may.
   */
  public List<String> getLoginProjects() {
    return this.loginProjects;
  }

  /**
   * @return the email domains members may have, such as <code>example.org</code> or
   *         <code>*.example.org</code>; empty when any.
   */
  public List<String> getEmailDomains() {
    return this.emailDomains;
  }

  /**
   * @return how long each type of member token lasts.
   */
  public Map<TokenType, Duration> getTokenExpirations() {
    return Collections.unmodifiableMap(this.tokenExpirations);
  }

}
