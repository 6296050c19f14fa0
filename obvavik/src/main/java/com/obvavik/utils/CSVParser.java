package com.obvavik.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to parse CSV lines.
 *
 */
public final class CSVParser {

  /**
   * Utility class.
   */
  private CSVParser() {

  }

  /**
   * Separator between values.
   */
  private static final char COMMA = ',';

  /**
   * Used to detect quoted strings.
   */
  private static final char QUOTE = '\"';

  /**
   * Parse the specified line in parts.
   *
   * <p>The returned array should always contain at least one item.
   *
   * @param line The line to split.
   *
   * @return the list of items as element of an array: never {@code null}.
   */
  public static String[] parse(String line) {
    List<String> tokens = new ArrayList<>();
    int from = 0;
    // Commas inside a quoted value are skipped by searching again from the comma after them, while
    // from stays at the opening quote.
    int to = line.indexOf(COMMA);
    boolean inQuote = false;
    while (to >= 0) {
      int length = to - from;
      if (length > 0) {
        char first = line.charAt(from);
        char last = line.charAt(to - 1);
        if (inQuote) {
          // Inside a quote, the value ends at the first comma that follows a quote character.
          if (last == QUOTE) {
            inQuote = false;
          }
        } else if (first == QUOTE && (length == 1 || (length > 1 && last != QUOTE))) {
          inQuote = true;
        }
      }
      if (!inQuote) {
        tokens.add(unquote(line.substring(from, to)));
        from = to + 1;
      }
      to = line.indexOf(COMMA, inQuote ? to + 1 : from);
    }
    // The remainder after the last comma is always added, so an empty line gives one empty token
    // and "a," gives "a" and "".
    tokens.add(unquote(line.substring(from)));

    return tokens.toArray(new String[0]);
  }

  /**
   * Remove quote surrounding string.
   *
   * @param value The string to unquote.
   *
   * @return the string without the surrounding quotes.
   */
  private static String unquote(String value) {
    String clean = value;
    int length = clean.length();
    // Quotes are removed only when both ends carry one, and inner doubled quotes are kept as they
    // are.
    if (length > 1 && clean.charAt(0) == QUOTE && clean.charAt(length - 1) == QUOTE) {
      clean = clean.substring(1, length - 1);
    }
    return clean;
  }

}
