// Stand-in for the outside library org.obvavik.psml (class XMLUtils), written from its callers.
package org.obvavik.psml.process.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.psml.process.ProcessException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses XML with a namespace-aware SAX parser, sending its events to the handler.
   *
   * @throws ProcessException if the XML cannot be read or is not well-formed
   */
  public static void parse(InputStream xml, DefaultHandler handler) throws ProcessException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(xml, handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new ProcessException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

}
