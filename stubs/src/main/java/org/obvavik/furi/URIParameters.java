// Stand-in for the outside library org.obvavik.furi (class URIParameters), written from its callers.
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The values to expand a URI template with, by variable name.
 */
public class URIParameters {

  private final Map<String, String> values = new HashMap<>();

  public URIParameters() {
  }

  /**
   * Sets the value of a variable.
   */
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Nullable String get(String name) {
    return this.values.get(name);
  }

}
