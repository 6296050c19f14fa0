/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.berlioz.BerliozException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML utilities.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses XML with a namespace-aware SAX parser and reports it to the handler.
   *
   * @param handler  Receives the parse events (and errors).
   * @param reader   The XML to parse.
   * @param validate Whether to validate the XML against its DTD.
   *
   * @throws BerliozException If the XML cannot be read or is not well-formed (or valid).
   */
  public static void parse(DefaultHandler handler, Reader reader, boolean validate) throws BerliozException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(validate);
    try {
      factory.newSAXParser().parse(new InputSource(reader), handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new BerliozException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

}
