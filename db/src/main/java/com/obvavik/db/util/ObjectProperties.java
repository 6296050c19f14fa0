package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class ObjectProperties {

  private ObjectProperties() {}

  /**
   * Converts properties (name pairs) to a map which can be more useful in given situations.
   *
   * @param properties the string containing the properties
   * @return the map of names and their associated values (as a list)
   */
  public static Map<String, List<String>> toMap(@Nullable String properties) {
    Map<String, List<String>> map = new HashMap<>();
    if (properties == null) return map;
    // Loop through the list of properties
    for (String prop : properties.split("(?<!(/\\|))\\|(?!\\|)")) {
      int eq = prop.indexOf('=');
      if (eq != -1) {
        String name = prop.substring(0, eq);
        List<String> values = map.computeIfAbsent(name, k -> new ArrayList<>());
        // Splits at the first '='; later '=' characters stay in the value, and "/||" is unescaped
        // back to '|'.
        values.add(prop.substring(1 + eq).replaceAll("/\\|\\|", "|"));
      }
    }
    return map;
  }

  /**
   * Generates the properties string.
   *
   * @param properties The map of properties to include, cannot be <code>null</code>.
   */
  public static String toString(Map<String, List<String>> properties) {
    StringBuilder props = new StringBuilder();
    // Add the properties if any
    for (Map.Entry<String, List<String>> property : properties.entrySet()) {
      String name = property.getKey();
      List<String> values = property.getValue();
      if (values == null || values.isEmpty()) continue;
      for (String value : values) {
        props.append(name).append('=');
        // Escapes each '|' as "/||" so toMap does not split inside the value. Names are not
        // escaped, and every pair, including the last, ends with '|'.
        props.append(value.replaceAll("\\|", "/||"));
        props.append('|');
      }
    }
    return props.toString();
  }

  public static void setXLinkProperty(
      @Nullable XLink xl, @Nullable String propname, @Nullable List<String> propvalues) {
    if (xl == null || propname == null) return;
    // Parsing and rewriting the whole string rewrites every other property too, and the map's key
    // order is not preserved.
    Map<String, List<String>> existingProps = ObjectProperties.toMap(xl.getProperties());
    if (propvalues == null || propvalues.isEmpty()) {
      existingProps.remove(propname);
    } else {
      existingProps.put(propname, propvalues);
    }
    xl.setProperties(ObjectProperties.toString(existingProps));
  }
}
