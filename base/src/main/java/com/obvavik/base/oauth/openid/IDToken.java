package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An OpenID Connect ID token: a signed JSON Web Token (compact serialization).
 */
public final class IDToken {

  private final String token;

  private IDToken(String token) {
    this.token = token;
  }

  /**
   * @return the encoded JWT.
   */
  public String token() {
    return this.token;
  }

  /**
   * Builds an ID token from the claims of the member.
   */
  public static final class Builder {

    private final JWTClaimSet claims;

    public Builder(JWTClaimSet claims) {
      this.claims = claims;
    }

    /** @param issuer The issuer */
    public Builder iss(String issuer) {
      this.claims.put("iss", issuer);
      return this;
    }

    /** @param subject The subject (member) */
    public Builder sub(String subject) {
      this.claims.put("sub", subject);
      return this;
    }

    /** @param audience The audience (client) */
    public Builder aud(String audience) {
      this.claims.put("aud", audience);
      return this;
    }

    /** @param expiry The expiry, in seconds since the epoch */
    public Builder exp(long expiry) {
      this.claims.put("exp", expiry);
      return this;
    }

    /**
     * @return the ID token signed with the secret; issued now.
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] secret) {
      this.claims.put("iat", System.currentTimeMillis() / 1000);
      String header = encode(("{\"alg\":\"" + algorithm.name() + "\",\"typ\":\"JWT\"}").getBytes(StandardCharsets.UTF_8));
      String payload = encode(this.claims.toJSON().getBytes(StandardCharsets.UTF_8));
      String signed = header + '.' + payload;
      return new IDToken(signed + '.' + encode(algorithm.sign(signed.getBytes(StandardCharsets.US_ASCII), secret)));
    }

    private static String encode(byte[] data) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
  }

}
