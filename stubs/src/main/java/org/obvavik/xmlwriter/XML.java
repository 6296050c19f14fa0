// Stand-in for the outside library org.obvavik.xmlwriter (class XML), written from its callers.
package org.obvavik.xmlwriter;

/**
 * XML escaping helpers and the namespace flag of the string writer.
 */
public final class XML {

  private XML() {
  }

  /**
   * Whether a writer handles namespaces (prefix mappings and namespace URIs).
   */
  public enum NamespaceAware {
    Yes, No
  }

  /**
   * Escapes text for element content: '&amp;', '&lt;' and '&gt;'; characters XML 1.0 forbids are dropped.
   */
  public static String escape(String s) {
    return escape(s, false);
  }

  /**
   * Escapes text for an attribute value in single or double quotes.
   */
  public static String escapeAttr(String s) {
    return escape(s, true);
  }

  static String escape(String s, boolean attribute) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder(s.length() + 16);
    escape(s, 0, s.length(), attribute, out);
    return out.toString();
  }

  static void escape(CharSequence s, int start, int end, boolean attribute, StringBuilder out) {
    for (int i = start; i < end; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append(attribute ? "&quot;" : "\""); break;
        case '\'': out.append(attribute ? "&apos;" : "'"); break;
        case '\n': out.append(attribute ? "&#xA;" : "\n"); break;
        case '\r': out.append("&#xD;"); break;
        case '\t': out.append(attribute ? "&#x9;" : "\t"); break;
        default:
          if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) out.append(c);
      }
    }
  }
}
