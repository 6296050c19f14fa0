package com.obvavik.base.mfa.totp;

import com.obvavik.db.model.Authenticator;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Time-based one-time passwords (RFC 6238) for authenticator apps.
 *
 * <p>The secret of a TOTP authenticator is its confidential data; its parameters may set the
 * <code>algorithm</code> (SHA1, SHA256 or SHA512, default SHA1), the number of <code>digits</code>
 * (default 6) and the <code>period</code> in seconds (default 30).
 */
public final class TOTP {

  /** Number of periods before and after the current one that are accepted (clock drift). */
  public static final int WINDOW = 1;

  private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

  private TOTP() {
  }

  /**
   * @param account The account name shown in the app (email or username)
   * @param issuer  The issuer shown in the app
   *
   * @return the <code>otpauth://</code> URL to register the authenticator in an app (QR code).
   */
  public static String getAuthenticatorOTPAuthURL(Authenticator authenticator, String account, String issuer) {
    return "otpauth://totp/" + encode(issuer) + ':' + encode(account)
        + "?secret=" + base32(secret(authenticator))
        + "&issuer=" + encode(issuer)
        + "&algorithm=" + algorithm(authenticator)
        + "&digits=" + digits(authenticator)
        + "&period=" + period(authenticator);
  }

  /**
   * Verifies a code against the periods around the time.
   *
   * @param time The time in milliseconds
   *
   * @return the period (time step) the code is for, -1 if it is not valid.
   */
  public static long verify(Authenticator authenticator, @Nullable String code, long time) {
    if (code == null) return -1;
    String c = code.replace(" ", "");
    long step = time / 1000 / period(authenticator);
    for (long s = step - WINDOW; s <= step + WINDOW; s++) {
      if (generate(authenticator, s).equals(c)) return s;
    }
    return -1;
  }

  /**
   * @return the code of the authenticator for the period (RFC 4226 HOTP with the time step).
   */
  public static String generate(Authenticator authenticator, long step) {
    String algorithm = "Hmac" + algorithm(authenticator);
    byte[] hash;
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(secret(authenticator), algorithm));
      hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to compute TOTP", ex);
    }
    int offset = hash[hash.length - 1] & 0x0F;
    int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
        | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
    int digits = digits(authenticator);
    StringBuilder otp = new StringBuilder(Long.toString(binary % (long) Math.pow(10, digits)));
    while (otp.length() < digits) otp.insert(0, '0');
    return otp.toString();
  }

  /**
   * @return the bytes encoded in Base32 (RFC 4648) without padding.
   */
  static String base32(byte[] data) {
    StringBuilder out = new StringBuilder();
    int buffer = 0;
    int bits = 0;
    for (byte b : data) {
      buffer = (buffer << 8) | (b & 0xFF);
      bits += 8;
      while (bits >= 5) {
        out.append(BASE32[(buffer >> (bits - 5)) & 0x1F]);
        bits -= 5;
      }
    }
    if (bits > 0) out.append(BASE32[(buffer << (5 - bits)) & 0x1F]);
    return out.toString();
  }

  private static byte[] secret(Authenticator authenticator) {
    byte[] secret = authenticator.getConfidentialData();
    if (secret == null || secret.length == 0) throw new IllegalStateException("Authenticator has no secret");
    return secret;
  }

  private static String algorithm(Authenticator authenticator) {
    String algorithm = authenticator.getParameter("algorithm");
    return algorithm != null && algorithm.matches("SHA(1|256|512)") ? algorithm : "SHA1";
  }

  private static int digits(Authenticator authenticator) {
    String digits = authenticator.getParameter("digits");
    return digits != null && digits.matches("[6-8]") ? Integer.parseInt(digits) : 6;
  }

  private static int period(Authenticator authenticator) {
    String period = authenticator.getParameter("period");
    return period != null && period.matches("[1-9][0-9]{0,3}") ? Integer.parseInt(period) : 30;
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

}
