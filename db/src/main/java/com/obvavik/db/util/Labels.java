/*
 * Reads, merges and writes label lists for URI and GroupForURI records, which store them
 * comma-separated, and for XLinks, which store them as repeated "label" entries in their property
 * string through ObjectProperties. Add and remove calls read the current labels with getLabels,
 * combine them with merge or subtract, and write the result back through setLabels. When that
 * result is empty, setLabels stores null on a URI or removes the property from an XLink. Merging
 * keeps the existing order and appends only labels not already present.
 */
package com.obvavik.db.util;

import com.obvavik.common.util.Strings;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class Labels {

  private Labels() {}

  /**
   * Each piece from Strings.split on commas is trimmed and empty pieces are dropped, so stray
   * spaces and repeated commas leave no blank labels; null gives an empty array.
   */
  public static String[] toArray(@Nullable String labels) {
    if (labels == null) return new String[0];
    return Arrays.stream(Strings.split(labels, ','))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .toArray(String[]::new);
  }

  // ----------------------------------------------------------------------
  //  SET LABELS
  // ----------------------------------------------------------------------

  public static void setLabels(@Nullable URI uri, String[] labels) {
    if (uri == null) return;
    // labelsToCommaSeparated returns null for an empty array or one with only empty strings, so
    // the URI's labels are cleared rather than set to "".
    uri.setLabels(labelsToCommaSeparated(labels));
  }

  public static void setLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null) return;
    // A null array removes the "label" property, and setXLinkProperty also removes it for an empty
    // list; the XLink's other properties are parsed and written back unchanged.
    ObjectProperties.setXLinkProperty(xl, "label", labels == null ? null : Arrays.asList(labels));
  }

  // ----------------------------------------------------------------------
  //  ADD LABELS
  // ----------------------------------------------------------------------

  public static void addLabels(@Nullable URI uri, String @Nullable [] labels) {
    // Empty input returns early, so the stored labels are not rewritten.
    if (uri == null || labels == null || labels.length == 0) return;
    setLabels(uri, merge(getLabels(uri), labels));
  }

  public static void addLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null || labels == null || labels.length == 0) return;
    setLabels(xl, merge(getLabels(xl), labels));
  }

  /**
   * Returns labels when nothing exists and existing when nothing is added; otherwise appends each
   * new label not yet in the list, so [a, b] merged with [b, c] gives [a, b, c], and a label
   * repeated within labels is added once.
   */
  static @Nullable String[] merge(
      String @Nullable [] existing, String @Nullable [] labels) {
    String[] toSet;
    if (existing == null || existing.length == 0) {
      toSet = labels;
    } else if (labels == null || labels.length == 0) {
      toSet = existing;
    } else {
      List<String> labs = new ArrayList<>();
      Collections.addAll(labs, existing);
      for (String label : labels) {
        if (!labs.contains(label)) labs.add(label);
      }
      toSet = labs.toArray(new String[0]);
    }
    return toSet;
  }

  // ----------------------------------------------------------------------
  //  REMOVE LABELS
  // ----------------------------------------------------------------------

  public static void removeLabels(@Nullable URI uri, String @Nullable [] labels) {
    if (uri == null || labels == null || labels.length == 0) return;
    setLabels(uri, subtract(getLabels(uri), labels));
  }

  public static void removeLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null || labels == null || labels.length == 0) return;
    setLabels(xl, subtract(getLabels(xl), labels));
  }

  /**
   * Keeps each existing label that is not in labels, in order, so [a, b, c] minus [b] gives [a,
   * c]; the public callers only reach this with a non-empty labels array.
   */
  protected static String[] subtract(
      String @Nullable [] existing, String @Nullable [] labels) {
    if (existing == null || existing.length == 0) return new String[0];
    List<String> toremove = Arrays.asList(labels);
    List<String> newlabs = new ArrayList<>();
    for (String label : existing) {
      if (!toremove.contains(label)) newlabs.add(label);
    }
    return newlabs.toArray(new String[0]);
  }

  // ----------------------------------------------------------------------
  //  UTILITY FUNCTIONS
  // ----------------------------------------------------------------------

  public static @Nullable String labelsToCommaSeparated(
      String @Nullable [] labels) {
    // Empty entries are skipped and commas go only between kept labels, so ["a", "", "b"] becomes
    // "a,b"; if nothing is kept the result is null.
    if (labels == null || labels.length == 0) return null;
    StringBuilder sb = new StringBuilder();
    for (String label : labels) {
      if (!label.isEmpty()) {
        if (sb.length() != 0) sb.append(',');
        sb.append(label);
      }
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  public static String[] getLabels(@Nullable XLink xl) {
    if (xl == null) return new String[0];
    return getLabelsFromProperties(xl.getProperties()).toArray(new String[0]);
  }

  public static String[] getLabels(@Nullable URI uri) {
    if (uri == null) return new String[0];
    return toArray(uri.getLabels());
  }

  public static String[] getLabels(@Nullable GroupForURI gfu) {
    if (gfu == null) return new String[0];
    return toArray(gfu.getLabels());
  }

  /**
   * Collects every value stored under the "label" key, in the order toMap parsed them; a null
   * string or a missing key gives an empty list.
   */
  private static List<String> getLabelsFromProperties(@Nullable String props) {
    List<String> labels = new ArrayList<>();
    if (props == null) return labels;
    // Extract relevant properties
    Map<String, List<String>> properties = ObjectProperties.toMap(props);
    List<String> values = properties.get("label");
    if (values != null) labels.addAll(values);
    return labels;
  }

  /**
   * Works like getLabelsFromProperties but reads the "event-label" key.
   */
  public static List<String> getEventLabelsFromProperties(@Nullable String props) {
    List<String> labels = new ArrayList<>();
    if (props == null) return labels;
    // Extract relevant properties
    Map<String, List<String>> properties = ObjectProperties.toMap(props);
    List<String> values = properties.get("event-label");
    if (values != null) labels.addAll(values);
    return labels;
  }

  /**
   * This method checks whether labels are missing or have been added/removed.
   * 
   * @param oldLabels the old labels.
   * @param newLabels the new labels.
   * @return true if the labels are different, false otherwise.
   */
  public static boolean labelsAreDifferent(
      String @Nullable [] oldLabels, String @Nullable [] newLabels) {
    // Null and empty arrays count as equal. Otherwise the lengths are compared first, then each
    // new label is looked for among the old ones, so order is ignored and [a, b] against [b, a] is
    // not different.
    if (oldLabels == null) return newLabels != null && newLabels.length > 0;
    if (newLabels == null) return oldLabels.length > 0;
    if (oldLabels.length != newLabels.length) return true;
    for (String newLabel : newLabels) {
      boolean exists = false;
      for (String oldLabel : oldLabels) {
        if (newLabel.equals(oldLabel)) {
          exists = true;
          break;
        }
      }
      if (!exists) return true;
    }
    return false;
  }
}
