package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility to wrap MD5 hash code calculations in
 * String utils.
 *
 */
public final class MD5 {

  /**
   * Length of returned hash string value.
   */
  private static final int HASH_VALUE_LENGTH = 32;

  /**
   * Not instantiable.
   */
  private MD5() {

  }

  /**
   * Calculate the MD5 hash code of the specified UTF-8 String.
   * 
   * @param text The original string.
   * 
   * @return The fixed-size string to be used in place of the input String.
   */
  public static String hash(String text) {
    byte[] md5hash;
    try {
      // MD5 is a digest every Java platform must provide, so this failure is not expected and is
      // rethrown unchecked.
      MessageDigest md = MessageDigest.getInstance("MD5");
      // The encoding is fixed to UTF-8 so the hash does not depend on the platform default
      // charset.
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      md.update(bytes, 0, bytes.length);
      md5hash = md.digest();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    return toHex(md5hash);
  }

  /**
   * Calculate the MD5 hash code of the specified byte array.
   * 
   * @param content The original bytes.
   * 
   * @return The fixed-size string to be used in place of the input bytes.
   */
  public static String hash(byte[] content) {
    byte[] md5hash;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(content, 0, content.length);
      md5hash = md.digest();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    return toHex(md5hash);
  }

  /**
   * Convert an array of bytes into a String representation.
   * 
   * This representation is transformed into a 32-byte length 'string.
   * 
   * @param data Array of bytes to be converted into String.
   */
  private static String toHex(byte[] data) {
    // Each byte becomes two lowercase hex digits, high nibble first, so a 16-byte digest gives 32
    // characters, e.g. byte 0xA5 gives "a5".
    StringBuilder buf = new StringBuilder(HASH_VALUE_LENGTH);
    byte mask = 0x0f;
    int halfbyte;
    for (byte element : data) {
      // The shift then mask keeps only the high nibble, even for negative bytes.
      halfbyte = (element >>> 4) & mask;
      int twoHalfs = 0;
      // Runs exactly twice: first for the high nibble, then for the low nibble set at the end of
      // the first pass.
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9)) {
          buf.append((char) ('0' + halfbyte));
        } else {
          buf.append((char) ('a' + (halfbyte - 10)));
        }
        halfbyte = element & mask;
      } while (twoHalfs++ < 1);
    }
    return buf.toString();
  }

}
