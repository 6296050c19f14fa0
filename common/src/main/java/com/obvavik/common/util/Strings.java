package com.obvavik.common.util;

import com.obvavik.common.Optimized;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A number of useful string utilities.
 *
 */
public final class Strings {

  /**
   * Not instantiable.
   */
  private Strings() {
  }

  /**
   * Check is the specified string is <code>null</code> or an empty string.
   *
   * @param s The string to check.
   * @return <code>true</code> if the string is <code>null</code> or an empty string;
   *         <code>false</code> if the string is set.
   */
  public static boolean isEmpty(@Nullable String s) {
    if (s == null) return true;
    return s.isEmpty();
  }

  /**
   * Returns <code>true</code> if the two strings are equal (including null values);
   * returns <code>false</code> otherwise.
   *
   * @param x   one string to be compared for equality.
   * @param y   another string to be compared for equality.
   *
   * @return  <code>true</code> if the two strings are equal or both <code>null</code>;
   *          <code>false</code> otherwise.
   */
  public static boolean equals(@Nullable String x, @Nullable String y) {
    // Null equals only null.
    if (x == null) return y == null;
    return x.equals(y);
  }

  /**
   * Check if the specified string contains only digits.
   *
   * @param s the string to be tested
   *
   * @return <code>true</code> if the string is non-null and contain only digits;
   *         <code>false</code> otherwise.
   */
  public static boolean isDigits(@Nullable String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only ASCII 0 to 9 count; signs, spaces and other Unicode digits make it false.
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  /**
   * Split a specified string using the specified delimiter: the returned
   * array will contain all the tokens found without the delimiter.
   *
   * For example:
   * <pre>   split("mytest,wow", ',') => ["mytest", "wow"]</pre>
   *
   * <h4><b>Difference with {@link String#split(String regex)}:</b></h4>
   * <p>There are two important differences:
   * <ul>
   *   <li>No regex processing is done</li>
   *   <li>Empty token in the middle or at the end of the string are included,
   *   e.g.: <code>split("abc,,de", ',')</code> produces {@code ["abc", "", "de"]} and
   *   <code>split("abc,,de,", ',')</code> produces {@code ["abc", "", "de", ""]}</li>
   * </ul>
   *
   * @param s the string to be split
   * @param c The delimiter
   * @return the string split into token in an array including empty tokens
   *
   * @see #split(String, char, char)
   */
  @Optimized
  public static String[] split(String s, char c) {
    // Counting delimiters first sizes the array exactly: n delimiters give n+1 tokens, so "a,,b,"
    // gives four tokens and an empty string gives one empty token.
    int length = s.length();
    int count = 0;
    for (int x = 0; x < length; x++) {
      if (s.charAt(x) == c) {
        count++;
      }
    }
    String[] tokens = new String[count+1];
    count = 0;
    int from = 0;
    int to = s.indexOf(c);
    while (to >= 0) {
      tokens[count++] = s.substring(from, to);
      from = to + 1;
      to = s.indexOf(c, from);
    }
    // The rest after the last delimiter is always added, and is empty if the string ends with one.
    tokens[count] = s.substring(from);
    return tokens;
  }

  /**
   * Split a specified string using the specified delimiter and escape characters:
   * the returned array will contain all the tokens found without the delimiters.
   *
   * <p>Note: Adds any white spaces to the resulting string as they are not being ignored.
   * Escape character strings are being stripped though.</p>
   *
   * @param s        the string to be split
   * @param c        the delimiter
   * @param escapeC  the escape character
   *
   * @return the string split into token in an array or an empty array if the input was an empty string.
   */
  @Optimized
  public static String[] split(String s, char c, final char escapeC) {
    // Escape characters are stripped by default.
    return split(s, c, escapeC, true);
  }

  /**
   * Split a specified string using the specified delimiter and escape characters:
   * the returned array will contain all the tokens found without the delimiters.
   *
   * @param s               the string to be split
   * @param c               the delimiter
   * @param escapeC         the escape character
   * @param stripEscapeChar strips or not the escape characters
   *
   * @return the string split into token in an array or an empty array if the input was an empty string.
   */
  @Optimized
  public static String[] split(String s, char c, final char escapeC, final boolean stripEscapeChar) {
    // Empty input gives an empty array, unlike the two-argument split. With ',' and escape '^',
    // "a^,b,c" gives ["a,b", "c"] and "a^^,b" gives ["a^", "b"] when stripping.
    Collection<String> tokens = new ArrayList<>();
    int last = 0;
    // Index of a pending escape character, or -1 when none is pending.
    int lastEscape = -1;
    for (int x = 0; x < s.length(); x++) {
      char cc = s.charAt(x);
      boolean cutHere = false;
      if (cc == c) {
        if (lastEscape >= 0) {
          // A delimiter right after a pending escape is literal and does not cut.
          if (lastEscape == x-1) {
            continue;
          }
        }
        cutHere = true;
      }
      if (cc == escapeC) {
        if (lastEscape >= 0) {
          // A doubled escape stands for a literal escape and clears the pending state, so a
          // delimiter after it cuts again.
          if (lastEscape == x-1) {
            lastEscape = -1;
            continue;
          }
        }
        lastEscape = x;
      }
      // do we need to cut here?
      if (cutHere) {
        String token = s.substring(last, x);
        if (stripEscapeChar) {
          // build cleaned string
          StringBuilder clean = new StringBuilder();
          loop:
          for (int xt = 0; xt < token.length(); xt++) {
            if (token.charAt(xt) == escapeC) {
              // if last char or next char is the delimiter,
              // or next char is not the escape char, then skip char
              if (xt != token.length() - 1 && token.charAt(xt + 1) != c && token.charAt(xt + 1) == escapeC) {
                clean.append(escapeC);
                xt++;
              }
              continue loop; // this is when we skip char
            }
            clean.append(token.charAt(xt));
          }
          tokens.add(clean.toString());
        } else {
          tokens.add(token);
        }
        last = x + 1;
      }
    }
    // Text after the last cut becomes the final token. If the string ended with an unescaped
    // delimiter, an empty token is added instead, e.g. "a," gives ["a", ""].
    if (last != s.length()) {
      String token = s.substring(last);
      if (stripEscapeChar) {
        // build cleaned string
        StringBuilder clean = new StringBuilder();
        loop:
        for (int xt = 0; xt < token.length(); xt++) {
          if (token.charAt(xt) == escapeC) {
            // if last char or next char is the delimiter,
            // or next char is not the escape char, then skip char
            if (xt != token.length() - 1 && token.charAt(xt + 1) != c && token.charAt(xt + 1) == escapeC) {
              clean.append(escapeC);
              xt++;
            }
            continue loop; // this is when we skip char
          }
          clean.append(token.charAt(xt));
        }
        tokens.add(clean.toString());
      } else {
        tokens.add(token);
      }
    } else if (last > 0 && last == s.length() && s.charAt(last - 1) == c) {
      // last character was a delimiter, then we add an empty token
      tokens.add("");
    }

    return tokens.toArray(new String[0]);
  }

  /**
   * Joins the specified strings using the specified delimiter, e.g. <code>join(["a", "", "b"], ',')</code>
   * gives "a,,b"; this is the reverse of {@link #split(String, char)}.
   *
   * @param tokens the strings to join
   * @param c      the delimiter
   *
   * @return the joined string
   */
  public static String join(Collection<String> tokens, char c) {
    return String.join(String.valueOf(c), tokens);
  }

  /**
   * Joins the specified strings using the specified delimiter.
   *
   * @param tokens the strings to join
   * @param c      the delimiter
   *
   * @return the joined string
   */
  public static String join(String[] tokens, char c) {
    return String.join(String.valueOf(c), tokens);
  }

  /**
   * Returns <code>true</code> if both arguments reference the same string or
   * equivalent (including null) strings; returns <code>false</code> otherwise.
   *
   * <p>Strings of the same length are compared in full, without returning at the
   * first difference, in order to avoid timing attacks.
   *
   * @param x The string to be compared.
   * @param y The string to compare the first string to.
   *
   * @return <code>true</code> if the two strings are equal or both <code>null</code>;
   *   <code>false</code> otherwise.
   */
  public static boolean fixedTimeEquals(@Nullable String x, @Nullable String y) {
    if (x == null) return y == null;

    if (y == null) return false;

    // check length
    if (x.length() != y.length()) return false;

    // Null and differing lengths return early; only the character loop runs without an early exit.
    boolean equal = true;
    final int len = x.length();

    // keep comparing, don't return early
    for (int i = 0; i < len; i++) {
      if (x.charAt(i) != y.charAt(i)) {
        equal = false;
      }
    }

    return equal;
  }

  /**
   * Returns a string based on the contents of the inputStream.
   *
   * @param input   the input stream to read from
   * @param charset the charset to read in
   * @return the string based on the contents of the given input stream
   * @throws IOException if an error occurred when reading from the input stream
   */
  public static String toString(InputStream input, Charset charset) throws IOException {
    StringWriter out = new StringWriter();
    // Closing the reader also closes the given stream.
    try (InputStreamReader in = new InputStreamReader(input, charset)) {
      char[] buffer = new char[1024];
      int n;
      // read returns -1 only at end of stream; each chunk of up to 1024 chars is written as it is
      // read.
      while (-1 != (n = in.read(buffer))) {
        out.write(buffer, 0, n);
      }
    }
    return out.toString();
  }

  /**
   * Remove diacritical marks from unicode strings by first normalising and then decomposing the string and
   * removing any combining characters.
   *
   * @param s the string from which to remove the diacritics
   * @return the string without diacritics
   */
  public static @Nullable String removeDiacritics(@Nullable String s) {
    // Null and empty are returned as given.
    if (s == null || s.isEmpty()) return s;
    // NFKD splits accented letters into a base letter plus a combining mark, e.g. "é" becomes "e"
    // then U+0301, which is then dropped. Compatibility forms such as ligatures are decomposed
    // too.
    String ns = java.text.Normalizer.normalize(s, Normalizer.Form.NFKD);
    StringBuilder out = new StringBuilder();
    for (int i = 0, length = ns.length(); i < length; i++) {
      char c = ns.charAt(i);
      if (!isCombiningDiacriticalMark(c)) {
        out.append(c);
      }
    }
    return out.toString();
  }

  public static boolean isHex(@Nullable String s) {
    // Null is not hex, but an empty string is, since the loop finds nothing to reject.
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) {
      if (!isHex(s.charAt(i))) return false;
    }
    return true;
  }

  public static boolean isHex(char c) {
    return "0123456789abcdefABCDEF".indexOf(c) >= 0;
  }

  private static boolean isCombiningDiacriticalMark(char c) {
    // Covers U+0300 to U+036F and U+1DC0 up to, but not including, U+1DFF.
    return c >= '\u0300' && c < '\u0370' || c >= '\u1dc0' && c < '\u1dff';
  }

}
