package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple identifier resolver for tokens.
 *
 * The token syntax must start and end with braces "{}", the first character after the opening brace
 * must be either "@" for property references ("{@name}"), "$" for parameter references ("{$name}")
 * or "#" for variable references ("{#name}"); if no match is found then it will be replaced with an
 * empty string.
 * <p/>
 * The dynamic token part, i.e. the name after the type character must be alphanumerical with dots and dashes "." and "-".
 *
 * <p>Note also that additional whitespaces will not be stripped but included in the resulting string.</p>
 *
 */
public final class TokenResolver {

  /**
   * Minimum length for a dynamic token (e.g. "{@x}").
   */
  private static final int MIN_LENGTH_TOKEN = 4;

  /**
   * The private logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenResolver.class);

  /**
   * Prevents instantiation.
   */
  private TokenResolver() {
  }

  /**
   * Resolve the dynamic value from the given string.
   *
   * <p>This method will return the first value if there were multiple values. It will also return <code>null</code>
   * if the token could not be resolved.
   *
   * <p>For a more complete function, use {@link #resolveValues(TokenValues pool, String value)} instead.
   *
   * @param pool  The token values.
   * @param value The value with dynamic and static parts.
   *
   * @return The resolved value or <code>null</code> if it could not resolve.
   */
  public static @Nullable String resolve(TokenValues pool, @Nullable String value) {
    // Null, an empty array and an unresolved value all give null; any values after the first are
    // dropped.
    String[] val = resolveValues(pool, value);
    return val == null || val.length == 0 ? null : val[0];
  }

  /**
   * Resolve the dynamic values from the given string. If the entire string could not
   * be resolved (e.g. "{$x}" where the parameter 'x' was not defined), then <code>null</code> is returned.
   *
   * <p>If only part of the string is the dynamic element (e.g. "a{$x}b"), and 'x' was not defined,
   * it will return "ab".</p>
   *
   * <p>Contrary to {@link #resolve(TokenValues pool, String value)}, it returns all the values
   * of a parameter reference.</p>
   *
   * @param pool  The token values.
   * @param value The value with dynamic and static parts.
   *
   * @return The resolved values as an array of strings;
   *         or <code>null</code> if the value could not be resolved.
   */
  public static String @Nullable [] resolveValues(@Nullable TokenValues pool, @Nullable String value) {
    if (value == null) return null;

    // special case for parameter references
    if (value.startsWith("{$") && value.indexOf('}') == value.length() - 1 && pool != null) {
      return pool.getParameterValues(value.substring(2, value.length() - 1));
    }
    // An undefined property does not return here. It falls through to pattern replacement, which
    // then yields null for a value that is only that token.
    if (value.startsWith("{@") && value.endsWith("}") && pool != null) {
      final String prop = pool.getProperty(value.substring(2, value.length() - 1));
      if (prop != null) return new String[] { prop };
    }
    if (value.startsWith("{#") && value.indexOf('}') == value.length() - 1 && pool != null) {
      final Object o = pool.getVariable(value.substring(2, value.length() - 1));
      // An undefined variable returns null at once; otherwise its toString is used.
      return o == null? null : new String[] { o.toString() };
    }

    // replace every token found in the string
    Pattern p = Pattern.compile("\\{(@|\\$|#)[\\w\\.\\-]+\\}");
    Matcher m = p.matcher(value);
    StringBuffer sb = new StringBuffer();
    int dynamic = 0;
    boolean foundOne = false;
    while (m.find()) {
      // Counts token characters to tell whether the value consists only of tokens.
      dynamic += m.end() - m.start();
      String replacement = toValue(pool, value.substring(m.start(), m.end()));
      if (replacement != null) {
        foundOne = true;
        // Quoting stops '$' and '\' in values from being read as group references by
        // appendReplacement.
        replacement = Matcher.quoteReplacement(replacement);
      }
      // An unresolved token is replaced by an empty string, e.g. "a{$x}b" gives "ab".
      m.appendReplacement(sb, replacement != null? replacement : "");
    }
    m.appendTail(sb);

    // if the whole string is dynamic and nothing was resolved then we return null
    boolean isWholyDynamic = dynamic > 0 && dynamic == value.length();
    return isWholyDynamic && sb.length() == 0 && !foundOne ? null : new String[]{sb.toString()};
  }

  /**
   * Parses the tokens for dynamic parts (non-static) elements. If <code>isParam</code> is
   * <code>true</code> then only parameters will be returned, otherwise only properties.
   *
   * <p>For parameters, only simple parameters where the value doesn't contain a '{' or '}' are
   * accepted.</p>
   *
   * @param value The string to tokenise.
   * @param isParam Does the string contains a parameter or a property reference
   *
   * @return The collection of tokens found in the string.
   */
  public static List<String> tokenise(@Nullable String value, boolean isParam) {
    if (value == null) return Collections.emptyList();
    // Only '$' or '@' tokens are collected, never '#'. Duplicates are kept in order of appearance.
    String key = isParam ? "\\$" : "@";
    Pattern p = Pattern.compile("\\{" + key + "[\\w\\.\\-]+\\}");
    Matcher m = p.matcher(value);
    List<String> params = new ArrayList<>();
    while(m.find()) {
      // Strips the two-character prefix and the closing brace, e.g. "{$id}" gives "id".
      params.add(value.substring(m.start() + 2, m.end() - 1));
    }
    return params;
  }

  /**
   * Resolve the specified token using the specified values.
   *
   * <p>In order to resolve the token, the value must be encoded in a string with a pattern
   * of <code>{@code {<key><id>}}</code> where &lt;key&gt; indicates the type of token and
   * &lt;id&gt; is the name of the variable to resolve.
   *
   * <p>If the key is '@' then it will call {@link TokenValues#getProperty(String)}, if the key is $ then it
   * will call {@link TokenValues#getParameter(String)}, if the key is # then it will call
   * {@link TokenValues#getVariable(String)}.
   *
   * <p>If the key is unknown, <code>null</code> is returned.
   *
   * @param values The source use to resolve the token, if this is <code>null</code> then an empty string
   *               is returned.
   * @param token  The original token, it is returned as is if it is not a proper token, i.e. "{$token}".
   *
   * @return The value for the specified token
   */
  private static @Nullable String toValue(@Nullable TokenValues values, @Nullable String token) {
    // With no values, every token resolves to an empty string, which callers treat as resolved.
    if (token == null || values == null) return "";
    if (isDynamicToken(token)) {
      if (token.charAt(1) == '$') return values.getParameter(token.substring(2, token.length() - 1));
      if (token.charAt(1) == '@') return values.getProperty(token.substring(2, token.length() - 1));
      if (token.charAt(1) == '#') return values.getVariable(token.substring(2, token.length() - 1));
      LOGGER.warn("Unknown token type '{}' for parameter.", token);
      return null;
    }
    return token;
  }

  /**
   * Indicates if the given token can be considered a dynamic token, that is a string
   * of at least 4 characters enclosed in braces.
   *
   * @param token The token to be considered
   *
   * @return <code>true</code> if the token is considered a dynamic token;
   *         <code>false</code> otherwise.
   */
  public static boolean isDynamicToken(@Nullable String token) {
    // Checks only length and braces, not the type character or name, e.g. "{ab}" counts as
    // dynamic.
    return token != null
           && token.length() >= MIN_LENGTH_TOKEN
           && token.charAt(0) == '{'
           && token.charAt(token.length() - 1) == '}';
  }

}
