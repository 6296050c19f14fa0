package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that extracts fragment-related information from PSML.
 *
 */
public final class PropertiesFragmentHandler extends DefaultHandler {

  /**
   * Name of the metadata element.
   */
  private static final String METADATA_ELEMENT = "metadata";

  /**
   * Name of the properties element.
   */
  private static final String PROPERTIES_ELEMENT = "properties";

  /**
   * Name of the property element.
   */
  private static final String PROPERTY_ELEMENT = "property";

  /**
   * Name of the type attribute.
   */
  private static final String TYPE_ATTRIBUTE = "type";

  /**
   * Name of the name attribute on properties.
   */
  private static final String NAME_ATTRIBUTE = "name";

  /**
   * Writer copying the parsed XML into the buffer.
   */
  private XMLWriter xml = null;

  /**
   * Buffer receiving the copied XML.
   */
  private CharArrayWriter xmlbuffer = new CharArrayWriter();

  /**
   * XML written before the properties.
   */
  private String beforexml = "";

  /**
   * Name of the fragment element.
   */
  private String fragElement;

  /**
   * Type of the fragment.
   */
  private String fragType;

  /**
   * Names of the properties found.
   */
  private List<String> propertyNames = new ArrayList<>();

  /**
   * Instantiates a new properties fragment handler.
   */
  public PropertiesFragmentHandler() {
    xml = new XMLWriterNSImpl(xmlbuffer);
  }

  /**
   * Return the fragment element.
   *
   * @return the fragElement
   */
  public String getFragmentElement() {
    return this.fragElement;
  }

  /**
   * Return the fragment type the handler is currently processing.
   *
   * @return the fragType
   */
  public String getFragmentType() {
    return this.fragType;
  }

  /**
   * Return the property names.
   *
   * @return the propertyNames
   */
  public List<String> getPropertyNames() {
    return this.propertyNames;
  }

  /**
   * Return the XML before the properties.
   *
   * @return the beforexml
   */
  public String getBeforeXML() {
    return this.beforexml;
  }

  /**
   * Return the XML after the properties.
   *
   * @return the xmlbuffer
   */
  public String getAfterXML() {
    return this.xmlbuffer.toString();
  }

  /**
   * Start prefix mapping.
   *
   * @param prefix the prefix
   * @param uri the uri
   */
  @Override
  public final void startPrefixMapping(String prefix, String uri) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  /**
   * SAX method for handling events for elements.
   *
   * @param uri The namespace uri for the element e.g. psml or xsi
   * @param lName the element name the parser is at.
   * @param qName the full element name the parser is at e.g prefix:lName.
   * @param atts attributes representing each element attribute, including any namespace declarations.
   */
  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {

    // A properties element is handled like a fragment, so its type is recorded as the fragment
    // type.
    boolean isFragment = PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName);
    if (isFragment) {
      this.fragElement = lName;
      this.fragType = atts.getValue(TYPE_ATTRIBUTE);
    } else if (PROPERTY_ELEMENT.equals(lName)) {
      this.propertyNames.add(atts.getValue(NAME_ATTRIBUTE));
    } else if (METADATA_ELEMENT.equals(lName)) {
      // Metadata makes the fragment element "properties" even when a fragment element came before
      // it.
      this.fragElement = PROPERTIES_ELEMENT; // always use properties as fragment element if metadata element is used
    }

    try {
      // Empty namespace URIs become null so the writer emits elements with no namespace.
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, false);

      // write attributes
      for (int i = 0; i < atts.getLength(); i++)
        this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i),
            atts.getValue(i));

    } catch (IOException ex) {
      throw new SAXException("Failed to open element " + lName, ex);
    }
  }

  /**
   * SAX method for handling events for the end of elements.
   *
   * @param lName the element name the parser is at.
   * @param qName the full element name the parser is at e.g prefix:lName.
   * @param uri The namespace uri for the element e.g. psml or xsi
   */
  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    try {
      // The first metadata end inserts an empty properties element, and everything written before
      // it is stored as the "before" XML. The properties element is then closed so the buffer
      // holds only what follows.
      if (this.beforexml.isEmpty() && METADATA_ELEMENT.equals(lName)) {
        this.xml.openElement(PROPERTIES_ELEMENT);
        // A single space keeps the element open, so the split point lies inside its start and end
        // tags.
        this.xml.writeText(' ');
        this.beforexml = this.xmlbuffer.toString();
        this.xmlbuffer.reset();
        this.xml.closeElement();
      } else if (PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName)) {
        this.xml.writeText(' ');
        // Each fragment or properties end overwrites the "before" XML with the buffer so far, so
        // the last such element seen sets the split.
        this.beforexml = this.xmlbuffer.toString();
        this.xmlbuffer.reset();
      }
      // Each closeElement matches the openElement of startElement; the metadata branch closes its
      // own inserted element first.
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element " + lName, ex);
    }
  }

  /**
   * SAX method for handling text.
   *
   * @param ch current char buffer.
   * @param start start of characters to write.
   * @param length end of characters to write.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

}
