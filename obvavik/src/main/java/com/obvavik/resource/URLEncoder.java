package com.obvavik.resource;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes the characters of a path that are not safe in a URL.
 *
 * <p>Letters and digits are always safe; other safe characters are added with
 * {@link #addSafeCharacter(char)}. Every other character is written as the %XX escapes of its UTF-8
 * bytes, for example "a b" becomes "a%20b".
 */
public final class URLEncoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * The ASCII characters left as they are.
   */
  private final BitSet safe = new BitSet(128);

  public URLEncoder() {
    for (char c = 'a'; c <= 'z'; c++) this.safe.set(c);
    for (char c = 'A'; c <= 'Z'; c++) this.safe.set(c);
    for (char c = '0'; c <= '9'; c++) this.safe.set(c);
  }

  /**
   * @param c An ASCII character to leave unencoded.
   */
  public void addSafeCharacter(char c) {
    this.safe.set(c);
  }

  /**
   * @param path The text to encode.
   * @return the encoded text.
   */
  public String encode(String path) {
    StringBuilder out = new StringBuilder(path.length() + 16);
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c < 128 && this.safe.get(c)) {
        out.append(c);
      } else {
        // A surrogate pair is encoded as one code point.
        int end = Character.isHighSurrogate(c) && i + 1 < path.length() ? i + 2 : i + 1;
        for (byte b : path.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
          out.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        i = end - 1;
      }
    }
    return out.toString();
  }

}
