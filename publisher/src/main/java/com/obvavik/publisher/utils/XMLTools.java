package com.obvavik.publisher.utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * XML utility methods.
 */
public final class XMLTools {

  /**
   * A XPath factory.
   */
  private final static XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

  /**
   * Private constructor so that this class cannot be instantiated.
   */
  private XMLTools() {
  }

  /**
   * @param name   The name of the attribute.
   * @param value  The value of the attribute.
   * @return <code>name='value'</code>.
   */
  public static String xmlAttr(String name, String value) {
    if (value == null)
      return name+"=''";
    else
      return name+"='"+value.replaceAll("'", "&#039;")+"'";
  }

  /**
   * Escape the text to include in an XML file.
   */
  public static String escape(String text) {
    StringBuffer xml_out = new StringBuffer();
    if (text != null) {
      int i = 0;
      for (; i < text.length(); i++) {
        char c = text.charAt(i);

        // Only characters allowed by XML
        if ((c >= 0x20 && c <= 0xD7FF)
         || c == 0x09 || c == 0x0A || c == 0x0D
         || (c >= 0xE000 && c <= 0xFFFD)
         || (c >= 0x10000 && c <= 0x10FFFF)) {
          // Check that the character is not non-printable
          if (c >= 0x7F && c <= 0x9F) {
            // Remove the non-printable characters
            xml_out.append('?');

          } else {
            // Escapes special characters
            switch (c) {
              case '&' :
                xml_out.append("&amp;");
                break;
              case '<' :
                xml_out.append("&lt;");
                break;
              case '>' :
                xml_out.append("&gt;");
                break;
              default:
                xml_out.append(c);
            }
          }

        } else {
          // Replace the non-valid XML character
          xml_out.append('?');
        }
      }
    }
    return xml_out.toString();
  }


  /**
   * Extracts the text content of the specified xpath instruction.
   *
   * @param node   The node to process.
   * @param xpath  The XPath maching some nodes under the specified node.
   * @return The text content of the node that matches the XPath, or an empty string if it cannot be evaluated.
   */
  public static String evalXPath(Node node, String xpath) {
    try {
      XPath xpathObj = XPATH_FACTORY.newXPath();
      Object value = xpathObj.evaluate(xpath, node, XPathConstants.STRING);
      if (!(value instanceof String)) return "";
      return (String) value;
    } catch (Exception ex) {
      return "";
    }
  }

}
