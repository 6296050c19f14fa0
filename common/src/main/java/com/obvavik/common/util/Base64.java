package com.obvavik.common.util;

/**
 * Base64 encoding (RFC 4648, standard alphabet with padding).
 */
public final class Base64 {

  private Base64() {
  }

  /**
   * @param bytes The bytes to encode
   *
   * @return The Base64 encoded bytes.
   */
  public static StringBuffer encode(byte[] bytes) {
    return new StringBuffer(java.util.Base64.getEncoder().encodeToString(bytes));
  }

}
