/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.security;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Generates the random nonces that let inline scripts pass a Content-Security-Policy.
 */
public final class NonceFactory {

  private final SecureRandom random = new SecureRandom();

  /**
   * @return a new nonce: 16 random bytes, base64 encoded.
   */
  public String generate() {
    byte[] bytes = new byte[16];
    this.random.nextBytes(bytes);
    return Base64.getEncoder().encodeToString(bytes);
  }

}
