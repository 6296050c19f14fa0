package com.obvavik.base.security;

import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A token to unsubscribe from the emails of a group without signing in, sent in the emails.
 *
 * <p>The token holds the email, the group ID and the expiry, signed with a key of the server.
 */
public final class UnsubscribeToken {

  /** How long a token may be used. */
  public static final Duration LIFETIME = Duration.ofDays(60);

  private static final Logger LOGGER = LoggerFactory.getLogger(UnsubscribeToken.class);

  /** The signing key, kept in WEB-INF/config/unsubscribe.key so that tokens outlive a restart. */
  private static final byte[] KEY = loadKey();

  private final String email;

  private final long groupId;

  private final long expires;

  private UnsubscribeToken(String email, long groupId, long expires) {
    this.email = email;
    this.groupId = groupId;
    this.expires = expires;
  }

  /**
   * @return a new token for the email and the group.
   */
  public static String issue(String email, Long groupId) {
    String payload = email + '\n' + groupId + '\n' + (System.currentTimeMillis() + LIFETIME.toMillis());
    return encode(payload.getBytes(StandardCharsets.UTF_8)) + '.' + encode(sign(payload));
  }

  /**
   * @return the token, <code>null</code> if it is malformed, not signed by this server or for
   *         another group.
   */
  public static @Nullable UnsubscribeToken parse(@Nullable String token, Long groupId) {
    if (token == null) return null;
    int dot = token.indexOf('.');
    if (dot < 0) return null;
    try {
      String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
      byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
      if (!MessageDigest.isEqual(signature, sign(payload))) return null;
      String[] parts = payload.split("\n");
      if (parts.length != 3 || Long.parseLong(parts[1]) != groupId) return null;
      return new UnsubscribeToken(parts[0], groupId, Long.parseLong(parts[2]));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  public boolean hasExpired() {
    return System.currentTimeMillis() > this.expires;
  }

  public String email() {
    return this.email;
  }

  private static byte[] sign(String payload) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
      return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static byte[] loadKey() {
    byte[] key = new byte[32];
    try {
      Path file = Paths.get(Settings.getContextPath(), "WEB-INF", "config", "unsubscribe.key");
      if (Files.exists(file) && Files.size(file) == key.length) return Files.readAllBytes(file);
      new SecureRandom().nextBytes(key);
      Files.write(file, key);
    } catch (IOException | RuntimeException ex) {
      LOGGER.warn("Unsubscribe key not stored, tokens last until restart: {}", ex.getMessage());
      new SecureRandom().nextBytes(key);
    }
    return key;
  }

  private static String encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

}
