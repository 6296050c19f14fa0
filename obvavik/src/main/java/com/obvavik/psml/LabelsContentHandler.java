/*
 * Copies SAX events through a namespace-aware XML writer, and on the document's first element,
 * when it is a fragment or media fragment element, drops any existing labels attribute and writes
 * the configured labels instead. The started flag makes only that first element qualify, and
 * endDocument flushes the writer.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that copies fragment content and sets the labels attribute of its root fragment
 * element, replacing any labels it had.
 */
public final class LabelsContentHandler extends DefaultHandler {

  private static final String LABELS_ATTRIBUTE = "labels";

  private final XMLWriter xml;

  /**
   * The labels, comma-separated.
   */
  private final String labels;

  /**
   * Whether the root element has been written.
   */
  private boolean started = false;

  /**
   * @param out The writer receiving the content
   * @param labels The labels, comma-separated
   */
  public LabelsContentHandler(Writer out, String labels) {
    this.xml = new XMLWriterNSImpl(out);
    this.labels = labels;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Passes the mapping on to the writer, which takes the URI first and the prefix second.
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    String name = Strings.isEmpty(lName) ? qName : lName;
    // Only the first startElement call sees started as false, so nested fragment elements keep
    // their own labels.
    boolean root = !this.started;
    this.started = true;
    // For example, a root "fragment" with labels="a" gets labels set to this.labels, while a root
    // of any other name keeps its labels.
    boolean setLabels = root && (PSMLContentUtils.isFragmentElement(name) || PSMLContentUtils.isMediaFragmentElement(name));
    try {
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, name, true);
      for (int i = 0; i < atts.getLength(); i++) {
        String att = Strings.isEmpty(atts.getLocalName(i)) ? atts.getQName(i) : atts.getLocalName(i);
        // Skipping the old value keeps a single labels attribute on the element.
        if (setLabels && LABELS_ATTRIBUTE.equals(att)) continue;
        this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), att, atts.getValue(i));
      }
      // Written after the copied attributes, so it comes last.
      if (setLabels) this.xml.attribute(LABELS_ATTRIBUTE, this.labels);
    } catch (IOException ex) {
      throw new SAXException("Failed to open element "+name, ex);
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    try {
      // No name is passed, so the writer must close elements in the order they were opened.
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element "+qName, ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new SAXException("Failed to flush content", ex);
    }
  }

}
