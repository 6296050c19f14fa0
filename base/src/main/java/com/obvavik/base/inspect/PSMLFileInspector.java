/*
 * Parses a PSML document with a SAX handler and collects a few attributes and element texts into a
 * map of string properties. The document element gives type and level. Each uri element not nested
 * in an open uri gives docid and title, and while inside it the text of displaytitle, description
 * and labels is buffered and stored at the next end tag. A later value overwrites an earlier one
 * under the same key, and missing or empty values are never stored. A parse failure is logged and
 * the properties collected so far are returned.
 */
package com.obvavik.base.inspect;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the properties of a PSML document from its <code>documentinfo</code>: the document type
 * ("type") and level ("level"), and of its <code>uri</code> the "docid", "title" (or <code>displaytitle</code>),
 * "description" and "labels".
 */
public final class PSMLFileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLFileInspector.class);

  private PSMLFileInspector() {
  }

  /**
   * @return the properties found, none if the PSML cannot be parsed
   */
  public static Map<String, String> inspect(ByteArrayInputStream psml) {
    Map<String, String> attributes = new HashMap<>();
    try {
      XMLHelpers.parse(psml, new DefaultHandler() {
        // True between a uri start tag and its end tag, so a uri nested inside it neither restarts
        // the capture nor overwrites docid and title.
        private boolean inURI = false;
        // Non-null only while buffering one of the captured elements; SAX may deliver its text in
        // several characters calls, so the chunks are joined here.
        private @Nullable StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          // localName is empty when the parser is not namespace-aware, so the qualified name is
          // used instead.
          String name = localName.isEmpty() ? qName : localName;
          if ("document".equals(name)) {
            // Attributes.getValue returns null for an absent attribute, and put skips it.
            put(attributes, "type", atts.getValue("type"));
            put(attributes, "level", atts.getValue("level"));
          } else if ("uri".equals(name) && !this.inURI) {
            this.inURI = true;
            put(attributes, "docid", atts.getValue("docid"));
            put(attributes, "title", atts.getValue("title"));
          } else if (this.inURI && ("displaytitle".equals(name) || "description".equals(name) || "labels".equals(name))) {
            // Buffering continues until the next end tag of any element.
            this.text = new StringBuilder();
          }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          if (this.text != null) this.text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          String name = localName.isEmpty() ? qName : localName;
          if (this.text != null) {
            // Trimmed text goes under the element name, except displaytitle, which goes under
            // "title" and replaces the uri title attribute: <uri title="A"><displaytitle> B
            // </displaytitle></uri> gives title "B".
            put(attributes, "displaytitle".equals(name) ? "title" : name, this.text.toString().trim());
            this.text = null;
          } else if ("uri".equals(name)) {
            this.inURI = false;
          }
        }
      });
    } catch (FoundationException ex) {
      // Only the message is logged; the returned map holds whatever was stored before the failure,
      // possibly nothing.
      LOGGER.warn("Unable to inspect PSML: {}", ex.getMessage());
    }
    return attributes;
  }

  /**
   * A null or empty value leaves any earlier value under the same name in place.
   */
  private static void put(Map<String, String> attributes, String name, @Nullable String value) {
    if (value != null && !value.isEmpty()) attributes.put(name, value);
  }

}
