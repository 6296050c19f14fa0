package com.obvavik.common.util;

/**
 * Encodes bytes as lowercase hexadecimal strings and decodes them.
 */
public final class Hex {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {
  }

  /**
   * @param bytes The bytes to encode.
   *
   * @return two lowercase hexadecimal digits per byte.
   */
  public static String encode(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
      out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
    }
    return new String(out);
  }

  /**
   * @param hex Hexadecimal digits in either case.
   *
   * @return the decoded bytes.
   *
   * @throws IllegalArgumentException if the string has an odd length or a non-hexadecimal digit.
   */
  public static byte[] decode(String hex) {
    if (hex.length() % 2 != 0) throw new IllegalArgumentException("Odd number of hexadecimal digits");
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(hex.charAt(i * 2), 16);
      int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hexadecimal digit");
      bytes[i] = (byte)((hi << 4) | lo);
    }
    return bytes;
  }
}
