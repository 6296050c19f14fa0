/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.furi;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The variables of a path resolved against the pattern of a service.
 */
public final class URIResolveResult {

  private final Map<String, Object> values = new LinkedHashMap<>();

  /**
   * @param result A path resolved by {@link org.obvavik.furi.URIResolver}
   */
  public URIResolveResult(org.obvavik.furi.URIResolveResult result) {
    for (String name : result.names()) {
      this.values.put(name, result.get(name));
    }
  }

  /**
   * @param name The name of a variable of the pattern
   * @return its value or <code>null</code> if the pattern has no such variable.
   */
  public @Nullable Object get(String name) {
    return this.values.get(name);
  }

  /**
   * @return the names of the variables in the order of the pattern.
   */
  public Collection<String> names() {
    return Collections.unmodifiableSet(this.values.keySet());
  }

}
