// Stand-in for the outside library org.obvavik.furi (class URIPattern), written from its callers.
package org.obvavik.furi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A URI template used to match paths: each variable matches one non-empty path segment or part of it (no '/').
 * Paths are matched with {@link URIResolver}; the pattern expands like a template.
 */
public class URIPattern extends URITemplate {

  private final Pattern regex;

  public URIPattern(String pattern) {
    super(pattern);
    StringBuilder regex = new StringBuilder();
    for (Object token : this.tokens) {
      regex.append(token instanceof Variable ? "([^/]+)" : Pattern.quote((String) token));
    }
    this.regex = Pattern.compile(regex.toString());
  }

  /**
   * @return the variables of this pattern in order.
   */
  List<Variable> variables() {
    List<Variable> variables = new ArrayList<>();
    for (Object token : this.tokens) {
      if (token instanceof Variable) variables.add((Variable) token);
    }
    return variables;
  }

  /**
   * @param path an encoded path
   * @return the decoded value of each variable in order, or <code>null</code> if the path does not match.
   */
  @Nullable List<String> match(String path) {
    Matcher m = this.regex.matcher(path);
    if (!m.matches()) return null;
    List<String> values = new ArrayList<>();
    for (int i = 1; i <= m.groupCount(); i++) {
      values.add(URLDecoder.decode(m.group(i).replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return values;
  }

}
