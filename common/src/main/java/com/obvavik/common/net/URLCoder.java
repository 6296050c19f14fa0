package com.obvavik.common.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes URL components using UTF-8 and the form encoding: a space is "+" and every
 * character other than letters, digits and ".-*_" is percent-encoded (including "/").
 */
public final class URLCoder {

  private URLCoder() {
  }

  /**
   * @param s The text to encode, e.g. "a b/é"
   *
   * @return the encoded text, e.g. "a+b%2F%C3%A9"
   */
  public static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * @param s The encoded text, e.g. "a+b%2F%C3%A9"
   *
   * @return the decoded text, e.g. "a b/é"
   *
   * @throws IllegalArgumentException if the text has an invalid percent-encoding.
   */
  public static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
