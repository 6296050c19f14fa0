package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles XML templates in custom documents.
 *
 */
public final class DocumentTemplateHandler extends DefaultHandler {

  /**
   * XML Templates namespace uri.
   */
  private static final String TEMPLATE_URI = "http://obvavik.com/psml/template";

  private static final String PROPERTIES_ELEMENT = "properties";
  private static final String PROPERTY_ELEMENT = "property";
  private static final String TYPE_ATTRIBUTE = "type";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String VALUE_ATTRIBUTE = "value";

  private final XMLWriter xml;
  private CharArrayWriter xmlbuffer = new CharArrayWriter();

  private String propertyxml = "";

  /**
   * Template fragment element and type, and names of the properties to exclude.
   */
  private final String fragElement;
  private final String fragType;
  private final List<String> propertyNames = new ArrayList<>();

  private final boolean includeValues;

  /**
   * For a SAX parser to detect which fragment is a template fragment.
   */
  private boolean inTemplateFragment = false;

  /**
   * ObvaVik Document Template Handler constructor.
   * @param element (template fragment element)
   * @param type (template fragment type)
   * @param propertyNames (properties to remove)
   * @param includeValues (whether to keep the value attributes)
   */
  public DocumentTemplateHandler(String element, String type, List<String> propertyNames, boolean includeValues) {
    this.fragElement = element;
    this.fragType = type;
    if (propertyNames != null) {
      this.propertyNames.addAll(propertyNames);
    }
    // The writer writes into xmlbuffer, so resetting the buffer clears what was written so far.
    this.xml = new XMLWriterImpl(xmlbuffer);
    this.includeValues = includeValues;
  }

  /**
   * @return the property XML
   */
  public String getPropertyXML() {
    return propertyxml;
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    // Detect template properties fragment
    // It needs to be in a fragment of the right type.
    // A special case can just use the 'properties' element.
    boolean isFragment = PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName);

    // A template fragment is a fragment element with the configured name or in the template
    // namespace, and must also be either a properties element or have the configured type
    // attribute.
    if (isFragment && 
       (lName.equals(this.fragElement) || TEMPLATE_URI.equals(uri)) &&
       (PROPERTIES_ELEMENT.equals(lName) || (this.fragType != null && this.fragType.equals(atts.getValue(TYPE_ATTRIBUTE))))) {

      this.inTemplateFragment = true;
      // Discards properties buffered from any earlier template fragment, so only the last one is
      // returned.
      this.xmlbuffer.reset();
    }

    // Collect the properties in the template fragment, except those
    // whose names were excluded when the handler was constructed
    if (this.inTemplateFragment && PROPERTY_ELEMENT.equals(lName) && !this.propertyNames.contains(atts.getValue(NAME_ATTRIBUTE))) {
      try {
        this.xml.openElement(lName);
        for (int i = 0; i < atts.getLength(); i++) {
            // Unless values are included, the value attribute is dropped and the other attributes
            // of the property are kept.
            if (includeValues || !VALUE_ATTRIBUTE.equals(atts.getLocalName(i)))
              this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
        }
        // Each property is written as an empty element; any content it has is not copied.
        this.xml.closeElement();

      } catch (IOException ex) {
          throw new SAXException("Failed to open element "+lName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    // Close properties fragment
    if (this.inTemplateFragment && (PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName))) {
        this.propertyxml = this.xmlbuffer.toString();
        this.inTemplateFragment = false;
        this.xmlbuffer.reset();
    }
  }
}
