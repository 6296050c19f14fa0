package com.obvavik.developer;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.load.edits.ContentPart;
import com.obvavik.load.edits.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the metadata of a PSML document: its first <code>properties-fragment</code>, as a fragment
 * and as the properties it holds (name to value).
 *
 * <p>When existing properties are set, they are patched into the fragment read: a property with
 * the same name takes the existing value, and the other existing properties are added at the end.
 */
public final class PSMLMetadataHandler extends DefaultHandler {

  private static final String PROPERTIES_FRAGMENT = "properties-fragment";

  private static final String PROPERTY = "property";

  private final Map<String, String> properties = new LinkedHashMap<>();

  private Map<String, String> existing = new LinkedHashMap<>();

  /**
   * Copy of the fragment while it is read.
   */
  private XMLStringWriter xml = null;

  private String fragmentId = null;

  private Fragment fragment = null;

  /**
   * Depth within the properties fragment (0 outside).
   */
  private int depth = 0;

  /**
   * @param props The existing properties to patch into the fragment read.
   */
  public void setExistingProperties(Map<String, String> props) {
    this.existing = new LinkedHashMap<>(props);
  }

  /**
   * @return the properties of the fragment read, name to value.
   */
  public Map<String, String> getProperties() {
    return this.properties;
  }

  /**
   * @return the metadata fragment, <code>null</code> if the content has none.
   */
  public Fragment getFragment() {
    return this.fragment;
  }

  /**
   * Reads the PSML content.
   */
  public void parse(InputStream in) throws SAXException, IOException {
    XMLReader reader = XMLHelpers.safeXMLReader();
    reader.setContentHandler(this);
    reader.parse(new InputSource(in));
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName.isEmpty() ? qName : localName;
    if (this.depth == 0) {
      if (this.fragment != null || !PROPERTIES_FRAGMENT.equals(name)) return;
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      this.fragmentId = atts.getValue("id");
    }
    this.depth++;
    this.xml.openElement(name, true);
    boolean property = PROPERTY.equals(name) && atts.getValue("name") != null;
    String pname = property ? atts.getValue("name") : null;
    String patched = property ? this.existing.remove(pname) : null;
    for (int i = 0; i < atts.getLength(); i++) {
      String att = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
      String value = patched != null && "value".equals(att) ? patched : atts.getValue(i);
      this.xml.attribute(att, value);
    }
    if (property) {
      if (patched != null && atts.getValue("value") == null) this.xml.attribute("value", patched);
      String value = patched != null ? patched : atts.getValue("value");
      this.properties.put(pname, value);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.depth == 0) return;
    this.depth--;
    if (this.depth == 0) {
      // The existing properties not in the fragment are kept
      for (Map.Entry<String, String> p : this.existing.entrySet()) {
        this.xml.openElement(PROPERTY, false);
        this.xml.attribute("name", p.getKey());
        this.xml.attribute("value", p.getValue());
        this.xml.closeElement();
        this.properties.put(p.getKey(), p.getValue());
      }
      this.existing.clear();
      this.xml.closeElement();
      String content = this.xml.toString();
      this.fragment = new Fragment(this.fragmentId, "text/xml");
      this.fragment.addContents(java.util.List.of(new ContentPart(content, content)));
      this.xml = null;
    } else {
      this.xml.closeElement();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.depth > 0) this.xml.writeText(ch, start, length);
  }

}
