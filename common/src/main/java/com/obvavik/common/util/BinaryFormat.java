package com.obvavik.common.util;

import java.nio.charset.Charset;

/**
 * Formats used to represent binary data as text.
 */
public enum BinaryFormat {

  /**
   * Base64 with the standard alphabet and padding (RFC 4648 section 4).
   */
  BASE_64 {
    @Override
    public String encode(byte[] bytes) {
      return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    byte[] decode(String s) {
      return java.util.Base64.getDecoder().decode(s);
    }
  },

  /**
   * Lowercase hexadecimal.
   */
  HEX {
    @Override
    public String encode(byte[] bytes) {
      return Hex.encode(bytes);
    }

    @Override
    byte[] decode(String s) {
      return Hex.decode(s);
    }
  },

  /**
   * Base64 with the URL and filename safe alphabet without padding (RFC 4648 section 5).
   */
  BASE_64_URL {
    @Override
    public String encode(byte[] bytes) {
      return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    byte[] decode(String s) {
      return java.util.Base64.getUrlDecoder().decode(s);
    }
  };

  /**
   * @param bytes The bytes to encode
   *
   * @return the bytes encoded in this format
   */
  public abstract String encode(byte[] bytes);

  /**
   * @param s The text in this format
   *
   * @return the decoded bytes
   *
   * @throws IllegalArgumentException if the text is not valid in this format
   */
  abstract byte[] decode(String s);

  /**
   * @param s       The text to encode
   * @param charset The charset of the text
   *
   * @return the bytes of the text in the charset encoded in this format
   */
  public String encode(String s, Charset charset) {
    return encode(s.getBytes(charset));
  }

  /**
   * @param s       The text in this format
   * @param charset The charset of the decoded text
   *
   * @return the decoded text
   */
  public String decode(String s, Charset charset) {
    return new String(decode(s), charset);
  }
}
