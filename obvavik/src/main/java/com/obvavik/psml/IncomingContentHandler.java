package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that strips nodes not required to process incoming content.
 *
 */
public final class IncomingContentHandler extends DefaultHandler {

  /**
   * Name of the id attribute
   */
  private static final String ID_ATTRIBUTE        = "id";

  /**
   * Name of the labels attribute
   */
  private static final String LABELS_ATTRIBUTE    = "labels";

  /**
   * Name of the type attribute
   */
  private static final String TYPE_ATTRIBUTE      = "type";

  /**
   * Name of the mediatype attribute
   */
  private static final String MEDIATYPE_ATTRIBUTE = "mediatype";

  /**
   * The writer is created lazily at the first non-media element, so text before it goes straight
   * to the output.
   */
  private XMLWriter xml = null;

  private final Writer out;

  private final String newFragment;

  private final String fragType;

  private String loadedFragType = null;
  private String loadedMediaType = null;

  private String rootElement = null;

  /**
   * If a media fragment was found in the source content.
   */
  private boolean mediaFragmentStripped = false;

  /**
   * True if fragment declared.
   */
  private boolean fragmentFound = false;

  /**
   * True if metadata declared.
   */
  private boolean metadataFound = false;

  /**
   * List of namespaces needed to process the file including prefixes.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Creates a new filter with the specified arguments.
   * @param output the writer to write the resulting document to
   * @param newfrag the fragment id to use
   * @param type fragment type
   */
  IncomingContentHandler(Writer output, String newfrag, String type) {
    this.out = output;
    this.newFragment = newfrag;
    this.fragType = type;
    // When a type is given, it is also the loaded type, so a stripped media fragment cannot
    // replace it.
    this.loadedFragType = this.fragType;
  }

  /**
   * Whether the incoming came includes a metadata.
   *
   * @return <code>true</code> if metadata are found in the source content.
   */
  public boolean isMetadata() {
    return this.metadataFound;
  }

  /**
   * Returns the name of the root element for the source content.
   *
   * @return the name of the root element for the source content.
   */
  String getRootElement() {
    return this.rootElement;
  }

  /**
   * Prefixes declared before the writer exists are stored and replayed when it is created.
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // collect the namespaces declared
    this.namespaces.put(prefix, uri);
    // update the current XML writer
    if (xml != null) {
      xml.setPrefixMapping(uri, prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) {
    // Mappings are removed when their scope ends, so a writer created later only sees prefixes
    // still in scope.
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {

    // capture the name of the root element
    if (rootElement == null) rootElement = lName;

    boolean isFragment = PSMLContentUtils.isFragmentElement(lName);
    if (isFragment) fragmentFound = true;
    // A properties element counts as metadata only when it appears before any fragment element.
    if ("properties".equals(lName) && !fragmentFound) {
      metadataFound = true;
    }

    // drop out media fragment elements
    if (PSMLContentUtils.isMediaFragmentElement(lName)) {
      // while the element is stripped out, let's at least keep track of the type
      if (this.loadedFragType == null) {
        this.loadedFragType = atts.getValue(TYPE_ATTRIBUTE);
      }
      // When the document has several media fragments, the last one's media type is kept.
      this.loadedMediaType = atts.getValue(MEDIATYPE_ATTRIBUTE);
      // keep track of what we are doing
      this.mediaFragmentStripped = true;
    } else {
      // create the XML writer of if needed
      if (xml == null) {
        xml = new XMLWriterNSImpl(this.out);
        for (String prefix : this.namespaces.keySet()) {
          xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
        }
      }

      try {
        // write start element
        xml.openElement(Strings.isEmpty(uri)? null : uri, lName, true);

        if (isFragment) {
          // always set correct id on fragment
          xml.attribute(ID_ATTRIBUTE, this.newFragment);
          if (this.fragType != null) {
            xml.attribute(TYPE_ATTRIBUTE, this.fragType);
          }
        }

        // copy attributes, but skip some fragment attributes as they could be different
        for (int i = 0; i < atts.getLength(); i++) {
          if (!(isFragment && (ID_ATTRIBUTE.equals(atts.getLocalName(i)) || LABELS_ATTRIBUTE.equals(atts.getLocalName(i))))) {
            if (!isFragment || this.fragType == null || !TYPE_ATTRIBUTE.equals(atts.getLocalName(i))) {
              xml.attribute(Strings.isEmpty(atts.getURI(i))? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
            }
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    // This must skip exactly the elements that startElement skipped, so that opens and closes stay
    // paired.
    if (!PSMLContentUtils.isMediaFragmentElement(lName) && xml != null) {
      try {
        xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }
    }
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    try {
      if (xml != null) {
        xml.writeText(ch, start, length);
      } else {
        // Text seen before the first written element bypasses the writer and is not escaped.
        this.out.write(ch, start, length);
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

  // ---------------------------------------------------
  // Helper methods
  // ---------------------------------------------------

  String getLoadedFragType() {
    return this.loadedFragType;
  }

  String getLoadedMediaType() {
    return this.loadedMediaType;
  }

  public boolean wasMediaFragmentStripped() {
    return this.mediaFragmentStripped;
  }
}
