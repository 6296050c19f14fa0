/*
 * Turns a content item into an XML reader for indexing. It runs Tika's auto-detecting parser over
 * the item's file or source stream and serialises the SAX events through a JAXP transformer into
 * UTF-8 bytes. translate picks the input and skips files over the maxIndexingSize setting. It
 * parses with a shared TikaConfig loaded once from a classpath resource, then checks that the
 * output is well-formed. When the output is not well-formed or parsing fails, it uses an error
 * element instead. Deleted content and any failure outside parsing give null; every other path
 * returns a content element with source="tika".
 */
package com.obvavik.search.flint.tika;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.search.flint.PSTranslatorFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A Translator implementation based on Tika.
 */
public class TikaTranslator implements ContentTranslator {

  /**
   * Simple logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TikaTranslator.class);

  /**
   * SAX transformer factory.
   */
  private static final SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

  /**
   * Tika config
   */
  private static TikaConfig TIKA_CONFIG;

  static {
    try {
      // Any failure to read the configuration is rethrown unchecked, so the class fails to
      // initialise rather than running without a config.
      TIKA_CONFIG = new TikaConfig(TikaTranslator.class.getResourceAsStream("/com/obvavik/search/tika-config.xml"));
    } catch (TikaException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a new TIKA translator.
   */
  public TikaTranslator() {
  }

  @Override
  public Reader translate(Content content) throws IndexException {
    // Deleted content yields no reader at all, not an empty content element.
    if (content.isDeleted()) return null;
    try {
      LOGGER.debug("Attempting to translate content {}", content);
      Metadata metadata = new Metadata();
      String xmlContent = null;
      // read with tika
      TikaInputStream stream = null;
      File f = content.getFile();
      if (f != null) {
        // check max size
        int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
        // A file over the limit leaves stream null, so nothing is parsed and the result is an
        // empty content element; with a limit of 1000, a 1000-byte file is parsed and a 1001-byte
        // file is skipped.
        if (f.length() <= maxSize) {
          stream = TikaInputStream.get(f.toPath());
        }
      } else {
        // Content with no file is read from its source stream, and no size limit applies on this
        // path.
        stream = TikaInputStream.get(content.getSource());
      }
      // parse
      if (stream != null) {
        ParseContext context = new ParseContext();
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          if (TIKA_CONFIG == null) {
            TIKA_CONFIG = new TikaConfig(TikaTranslator.class.getResourceAsStream("/com/obvavik/search/tika-config.xml"));
          }
          // The handler from getHandler writes the parser's events into out; metadata is filled by
          // the parser but not read afterwards.
          new AutoDetectParser(TIKA_CONFIG).parse(stream, getHandler(out), metadata, context);
          // Decoded as UTF-8 to match the ENCODING output property set in getHandler.
          xmlContent = new String(out.toByteArray(), StandardCharsets.UTF_8);
          try {
            // The text is embedded into the content element below, so malformed markup here would
            // corrupt the whole output; it is checked first.
            List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(xmlContent);
            if (errors != null && !errors.isEmpty()) {
              // The file name is appended to the format string itself, so only the content ID
              // fills the placeholder.
              LOGGER.warn("Invalid XML produced by TIKA for URI '{}'" + (f != null ? " (" + f.getName() + ")" : ""), content.getContentID());
              LOGGER.debug("Invalid XML is {}", xmlContent);
              // pass XML errors to transformation
              XMLStringWriter errorsXML = new XMLStringWriter(XML.NamespaceAware.No);
              // Output errors
              errorsXML.openElement("errors");
              errorsXML.attribute("reason", "Invalid XML produced by TIKA");
              for (String err : errors) {
                errorsXML.element("error", err);
              }
              errorsXML.closeElement();
              // The parser output is dropped and replaced by an errors element listing each
              // message, so the index still receives a valid document.
              xmlContent = errorsXML.toString();
            }
          } catch (SAXException ex) {
            LOGGER.warn("Invalid XML produced by TIKA for URI '{}'" + (f != null ? " (" + f.getName() + ")" : ""), content.getContentID(), ex);
            LOGGER.debug("Invalid XML is {}", xmlContent);
            // The exception message is escaped because it is placed as text inside a hand-built
            // element.
            xmlContent = "<error>Invalid XML produced by TIKA: " + XMLUtils.escapeText(ex.getMessage()) + "</error>";
          }
        } catch (Throwable te) {
          LOGGER.debug("Failed to parse content with TIKA", te);
          LOGGER.warn("Could not index the metadata in URI '{}'" + (f != null ? " (" + f.getName() + ")" : ""), content.getContentID(), te);
          // Any Throwable from parsing, including Errors, becomes an error element; a null message
          // gets fixed text instead.
          xmlContent = "<error>" + (te.getMessage() == null ? "Unknown error while reading content in TIKA" : XMLUtils.escapeText(te.getMessage())) + "</error>";
        } finally {
          // Runs on every parse outcome, so the Tika stream is always closed once opened.
          IOUtils.closeQuietly(stream);
        }
      }
      StringWriter sw = new StringWriter();
      XMLWriter xml = new XMLWriterImpl(sw);
      xml.openElement("content");
      xml.attribute("source", "tika");
      if (xmlContent != null) {
        // xmlContent is passed as XML, which is why each branch above builds it as markup with
        // escaped text.
        xml.writeXML(xmlContent);
      }
      xml.closeElement();
      return new StringReader(sw.toString());
    } catch (Throwable ex) {
      LOGGER.error("Failed to translate content {}", content, ex);
      return null;
    }
  }

  /**
   * @param out the output stream for the handler
   * @return a TransformerHandler
   * @throws TransformerConfigurationException
   */
  private ContentHandler getHandler(OutputStream out) throws TransformerConfigurationException {
    // A new handler is built on each call from the shared factory, so each parse gets its own
    // transformer.
    TransformerHandler handler = factory.newTransformerHandler();
    handler.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
    handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // No declaration is written, because the output is later nested inside the content element,
    // where a declaration would not be well-formed.
    handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    handler.setResult(new StreamResult(out));
    return handler;
  }
}
