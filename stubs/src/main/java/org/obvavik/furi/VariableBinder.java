// Stand-in for the outside library org.obvavik.furi (class VariableBinder), written from its callers.
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Binds resolvers to the variables of a pattern by variable name or by variable type (<code>{type:name}</code>).
 */
public class VariableBinder {

  private final Map<String, VariableResolver<?>> byName = new HashMap<>();

  private final Map<String, VariableResolver<?>> byType = new HashMap<>();

  public VariableBinder() {
  }

  public void bindName(String name, VariableResolver<?> resolver) {
    this.byName.put(name, resolver);
  }

  public void bindType(String type, VariableResolver<?> resolver) {
    this.byType.put(type, resolver);
  }

  /**
   * @return the resolver bound to the variable's name, else to its type, else <code>null</code>.
   */
  @Nullable VariableResolver<?> getResolver(String name, @Nullable String type) {
    VariableResolver<?> resolver = this.byName.get(name);
    return resolver != null || type == null ? resolver : this.byType.get(type);
  }

}
