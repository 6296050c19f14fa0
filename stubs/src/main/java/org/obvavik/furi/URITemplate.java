// Stand-in for the outside library org.obvavik.furi (class URITemplate), written from its callers.
package org.obvavik.furi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A URI template: literal text and variables in curly brackets, <code>{name}</code> or <code>{type:name}</code>,
 * e.g. <code>/groups/{group:group}/members/{member}</code>.
 */
public class URITemplate {

  /** A variable of the template. */
  static final class Variable {
    final @Nullable String type;
    final String name;
    Variable(@Nullable String type, String name) {
      this.type = type;
      this.name = name;
    }
  }

  private final String template;

  /** The parts of the template in order: literal strings and variables. */
  final List<Object> tokens;

  public URITemplate(String template) {
    this.template = template;
    List<Object> tokens = new ArrayList<>();
    int from = 0;
    for (int open = template.indexOf('{'); open >= 0; open = template.indexOf('{', from)) {
      int close = template.indexOf('}', open);
      if (close < 0) throw new IllegalArgumentException("Unclosed variable in URI template: " + template);
      if (open > from) tokens.add(template.substring(from, open));
      String expr = template.substring(open + 1, close).trim();
      int colon = expr.indexOf(':');
      String name = colon < 0 ? expr : expr.substring(colon + 1).trim();
      if (name.isEmpty()) throw new IllegalArgumentException("Variable without a name in URI template: " + template);
      tokens.add(new Variable(colon < 0 ? null : expr.substring(0, colon).trim(), name));
      from = close + 1;
    }
    if (from < template.length()) tokens.add(template.substring(from));
    this.tokens = Collections.unmodifiableList(tokens);
  }

  /**
   * Replaces each variable by its value, percent-encoded; a variable without a value expands to nothing.
   */
  public String expand(URIParameters parameters) {
    StringBuilder out = new StringBuilder();
    for (Object token : this.tokens) {
      if (token instanceof Variable) {
        String value = parameters.get(((Variable) token).name);
        if (value != null) out.append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
            .replace("*", "%2A").replace("%7E", "~"));
      } else {
        out.append(token);
      }
    }
    return out.toString();
  }

  @Override
  public String toString() {
    return this.template;
  }

}
