package com.obvavik.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for replacing the property patterns by their values.
 *
 */
public final class PatternResolver {

  /**
   * Cannot be instantiated.
   */
  private PatternResolver() {
  }

  /**
   * Replaces properties in the string according to the table of values specified.
   *
   * <p>Members should be surrounded by '[' and ']' in the original string. And key in the
   * map should match the property type.
   *
   * @param pattern The original string to parse.
   * @param tokens  A map properties/values.
   *
   * @return The resolved string.
   */
  public static String resolve(String pattern, Map<String, String> tokens) {
    if (pattern == null) return null;
    // Tokens are "[name]" with word characters, dots and hyphens, e.g. "[a.b]" with a.b=x gives
    // "x".
    Pattern p = Pattern.compile("\\[[\\w\\.\\-]+\\]");
    Matcher m = p.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    String replacement;
    String toreplace;
    while (m.find()) {
      toreplace = pattern.substring(m.start() + 1, m.end() - 1);
      // do the find and replace
      replacement = tokens == null ? null : tokens.get(toreplace);
      // Quoting keeps '$' and '\' in values literal. Unknown tokens are left unchanged, as is
      // every token when tokens is null.
      m.appendReplacement(sb, replacement != null ? Matcher.quoteReplacement(replacement) : '[' + toreplace + ']');
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Indicates whether the string contains any property pattern.
   *
   * <p>This method assumes that members are surrounded by '[' and ']'.
   *
   * @param token The string to check, may be null.
   *
   * @return true if there are properties in the current string
   */
  public static boolean hasTokens(String token) {
    if (token != null) {
      Pattern p = Pattern.compile("\\[[\\w\\.\\-]+\\]");
      Matcher m = p.matcher(token);
      return m.find();
    } else
      return false;
  }
}
