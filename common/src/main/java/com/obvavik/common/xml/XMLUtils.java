package com.obvavik.common.xml;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for XML text.
 */
public final class XMLUtils {

  /**
   * The XML declaration at the start of a document (after optional whitespace or BOM).
   */
  private static final Pattern XML_DECLARATION = Pattern.compile("^\\uFEFF?\\s*<\\?xml\\s[^>]*\\?>\\s*");

  /**
   * A document type declaration, including an internal subset.
   */
  private static final Pattern DOCTYPE = Pattern.compile("<!DOCTYPE\\s(?:[^\\[>]*\\[[^\\]]*\\])?[^>]*>\\s*", Pattern.CASE_INSENSITIVE);

  private XMLUtils() {
  }

  /**
   * Escapes text for an XML text node: '&amp;', '&lt;' and '&gt;'.
   *
   * @param text The text (<code>null</code> gives an empty string)
   *
   * @return the escaped text
   */
  public static String escapeText(@Nullable String text) {
    if (text == null) return "";
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Escapes text for an XML attribute value between double quotes.
   *
   * @param value The value (<code>null</code> gives an empty string)
   *
   * @return the escaped value
   */
  public static String escapeAttValue(@Nullable String value) {
    if (value == null) return "";
    StringBuilder out = new StringBuilder(value.length() + 16);
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '"': out.append("&quot;"); break;
        case '\n': out.append("&#xA;"); break;
        case '\r': out.append("&#xD;"); break;
        case '\t': out.append("&#x9;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * @param xml An XML document
   *
   * @return the document without its XML declaration.
   */
  public static String removeXMLDeclaration(StringBuffer xml) {
    return XML_DECLARATION.matcher(xml).replaceFirst("");
  }

  /**
   * @param xml An XML or HTML document
   *
   * @return the document without its document type declarations.
   */
  public static StringBuffer removeDoctypes(StringBuffer xml) {
    return new StringBuffer(DOCTYPE.matcher(xml).replaceAll(""));
  }
}
