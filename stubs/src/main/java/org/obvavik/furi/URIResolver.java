// Stand-in for the outside library org.obvavik.furi (class URIResolver), written from its callers.
package org.obvavik.furi;

import java.util.List;

/**
 * Resolves an encoded path against URI patterns.
 */
public class URIResolver {

  private final String path;

  /**
   * @param path the encoded path to resolve
   */
  public URIResolver(String path) {
    this.path = path;
  }

  /**
   * Matches the path against the pattern and resolves each variable with the resolver the binder gives it;
   * a variable with no resolver keeps its decoded value.
   */
  public URIResolveResult resolve(URIPattern pattern, VariableBinder binder) {
    URIResolveResult result = new URIResolveResult();
    List<String> values = pattern.match(this.path);
    if (values == null) {
      result.setStatus(URIResolveResult.Status.ERROR);
      return result;
    }
    List<URITemplate.Variable> variables = pattern.variables();
    for (int i = 0; i < values.size(); i++) {
      URITemplate.Variable variable = variables.get(i);
      String value = values.get(i);
      VariableResolver<?> resolver = binder.getResolver(variable.name, variable.type);
      result.put(variable.name, resolver == null ? value : resolver.exists(value) ? resolver.resolve(value) : null);
    }
    return result;
  }

}
