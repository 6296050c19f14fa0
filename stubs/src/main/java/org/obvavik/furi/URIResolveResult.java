// Stand-in for the outside library org.obvavik.furi (class URIResolveResult), written from its callers.
package org.obvavik.furi;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The variables of a path resolved against a pattern by {@link URIResolver}.
 */
public class URIResolveResult {

  /**
   * RESOLVED: the path matches and every variable resolved; UNRESOLVED: the path matches but a resolver found
   * nothing for a value (that variable's value is <code>null</code>); ERROR: the path does not match the pattern.
   */
  public enum Status {
    RESOLVED, UNRESOLVED, ERROR
  }

  private final Map<String, @Nullable Object> values = new LinkedHashMap<>();

  private Status status = Status.RESOLVED;

  URIResolveResult() {
  }

  void put(String name, @Nullable Object value) {
    if (!this.values.containsKey(name)) this.values.put(name, value);
    if (value == null && this.status == Status.RESOLVED) this.status = Status.UNRESOLVED;
  }

  void setStatus(Status status) {
    this.status = status;
  }

  /**
   * @return the names of the variables in the order of the pattern.
   */
  public Collection<String> names() {
    return Collections.unmodifiableSet(this.values.keySet());
  }

  /**
   * @return the resolved object (the decoded string if no resolver is bound), or <code>null</code>.
   */
  public @Nullable Object get(String name) {
    return this.values.get(name);
  }

  public Status getStatus() {
    return this.status;
  }

}
