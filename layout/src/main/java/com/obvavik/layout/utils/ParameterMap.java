package com.obvavik.layout.utils;

import com.obvavik.common.net.URLCoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A modifiable map of request parameters: each name holds one or more values, kept in the order
 * they were added.
 */
public final class ParameterMap {

  /**
   * The values of each parameter, in the order names were first added.
   */
  private final Map<String, String[]> map = new LinkedHashMap<>();

  /**
   * Adds a value to the parameter; a repeated name keeps its earlier values.
   *
   * @param name  The name of the parameter
   * @param value The value to add
   */
  public void addParameter(String name, String value) {
    String[] values = this.map.get(name);
    if (values == null) {
      this.map.put(name, new String[] { value });
    } else {
      String[] more = Arrays.copyOf(values, values.length + 1);
      more[values.length] = value;
      this.map.put(name, more);
    }
  }

  /**
   * @return the first value of the parameter or <code>null</code>
   */
  public @Nullable String getValue(String name) {
    String[] values = this.map.get(name);
    return values != null ? values[0] : null;
  }

  /**
   * @return a copy of the values of the parameter or <code>null</code>
   */
  public String @Nullable [] getValues(String name) {
    String[] values = this.map.get(name);
    return values != null ? values.clone() : null;
  }

  /**
   * @return the names of the parameters
   */
  public Enumeration<String> getNames() {
    return Collections.enumeration(this.map.keySet());
  }

  /**
   * @return an unmodifiable view of this map
   */
  public Map<String, String[]> getImmutableSelf() {
    return Collections.unmodifiableMap(this.map);
  }

  /**
   * @return the parameters as a URL-encoded query string, e.g. "a=1&amp;a=2&amp;b=x+y"
   */
  public String asQueryString() {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String[]> e : this.map.entrySet()) {
      for (String value : e.getValue()) {
        if (query.length() > 0) query.append('&');
        query.append(URLCoder.encode(e.getKey())).append('=').append(URLCoder.encode(value));
      }
    }
    return query.toString();
  }

}
