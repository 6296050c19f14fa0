package com.obvavik.base.document;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the structure of a PSML document while it is parsed: the document element, its sections
 * with their titles and a <code>fragment-ref</code> for each fragment (with its id and type); a
 * table of contents becomes an empty <code>toc</code>.
 */
public class StructureBuilder extends DefaultHandler {

  private final XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

  /** The depth of the current element. */
  private int depth = 0;

  /** Whether the document element was written. */
  private boolean started = false;

  /** Whether in a section (depth 2). */
  private boolean inSection = false;

  /** The depth of the section title being copied, 0 if none. */
  private int title = 0;

  private @Nullable String structure;

  public StructureBuilder() {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    this.depth++;
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if (this.depth == 1 && "document".equals(name)) {
      this.xml.openElement("document", true);
      copy(atts);
      this.started = true;
    } else if (!this.started) {
      return;
    } else if (this.title > 0) {
      this.xml.openElement(name, true);
      copy(atts);
    } else if (this.depth == 2 && "section".equals(name)) {
      this.xml.openElement("section", true);
      copy(atts);
      this.inSection = true;
    } else if (this.depth == 2 && "toc".equals(name)) {
      this.xml.emptyElement("toc");
    } else if (this.inSection && this.depth == 3 && "title".equals(name)) {
      this.xml.openElement("title", true);
      this.title = this.depth;
    } else if (this.inSection && this.depth == 3 && PSMLContentUtils.isFragmentElement(name)) {
      this.xml.openElement("fragment-ref", false);
      if (atts.getValue("id") != null) this.xml.attribute("id", atts.getValue("id"));
      if (atts.getValue("type") != null) this.xml.attribute("type", atts.getValue("type"));
      this.xml.closeElement();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (this.started) {
      if (this.title > 0) {
        this.xml.closeElement();
        if (this.depth == this.title) this.title = 0;
      } else if (this.depth == 2 && this.inSection) {
        this.xml.closeElement();
        this.inSection = false;
      } else if (this.depth == 1) {
        this.xml.closeElement();
        this.xml.flush();
        this.structure = this.xml.toString();
      }
    }
    this.depth--;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.title > 0) {
      this.xml.writeText(ch, start, length);
    }
  }

  private void copy(Attributes atts) {
    for (int i = 0; i < atts.getLength(); i++) {
      String name = atts.getQName(i).isEmpty() ? atts.getLocalName(i) : atts.getQName(i);
      if (!name.startsWith("xmlns")) this.xml.attribute(name, atts.getValue(i));
    }
  }

  /**
   * @return the structure XML, <code>null</code> if no PSML document was parsed
   */
  public @Nullable String getStructureXML() {
    return this.structure;
  }

}
