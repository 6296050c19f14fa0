package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.UniversalPrinter;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth access token issued to a client, for a member, until it expires.
 */
public final class AccessToken {

  /** Format of the dates of tokens. */
  public static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  private final String token;

  private final String clientId;

  private final long memberId;

  private final @Nullable String scope;

  private final Instant issued;

  private final Instant expires;

  AccessToken(String token, String clientId, long memberId, @Nullable String scope, Instant issued, Instant expires) {
    this.token = token;
    this.clientId = clientId;
    this.memberId = memberId;
    this.scope = scope;
    this.issued = issued;
    this.expires = expires;
  }

  /**
   * @return the token as sent by the client.
   */
  public String token() {
    return this.token;
  }

  public String getClientId() {
    return this.clientId;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public @Nullable String getScope() {
    return this.scope;
  }

  public Instant getExpires() {
    return this.expires;
  }

  public boolean hasExpired() {
    return !Instant.now().isBefore(this.expires);
  }

  /**
   * @return the remaining lifetime in the unit, 0 once expired.
   */
  public long maxAge(TimeUnit unit) {
    long millis = this.expires.toEpochMilli() - System.currentTimeMillis();
    return unit.convert(Math.max(0, millis), TimeUnit.MILLISECONDS);
  }

  /**
   * Prints the token details.
   *
   * @param includeToken Whether to print the token itself
   */
  public void print(UniversalPrinter out, boolean includeToken) {
    out.startObject("access-token");
    if (includeToken) out.field("token", this.token);
    out.field("client", this.clientId);
    out.field("member", this.memberId);
    if (this.scope != null) out.field("scope", this.scope);
    out.field("issued", format(this.issued));
    out.field("expires", format(this.expires));
    out.field("expired", hasExpired());
    out.endObject();
  }

  private static String format(Instant instant) {
    return OffsetDateTime.ofInstant(instant, ZoneId.systemDefault()).format(ISO8601_DATETIME);
  }

}
