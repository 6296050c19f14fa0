package com.obvavik.base.oauth.jwt;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The algorithms JSON Web Tokens are signed with (RFC 7518).
 */
public enum JWTAlgorithm {

  /** HMAC with SHA-256. */
  HS256("HmacSHA256");

  private final String mac;

  JWTAlgorithm(String mac) {
    this.mac = mac;
  }

  /**
   * @return the signature of the data with the secret.
   */
  public byte[] sign(byte[] data, byte[] secret) {
    try {
      Mac m = Mac.getInstance(this.mac);
      m.init(new SecretKeySpec(secret, this.mac));
      return m.doFinal(data);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to sign token", ex);
    }
  }

}
