/*
 * Turns a DocX content into a Reader for indexing by taking the main document XML entry from its
 * zip file and passing that stream to XMLTranslator. Deleted content yields null, and content
 * without a file is translated straight from its source stream. Any failure is logged and returned
 * as an error element rather than thrown, so indexing of the item still receives a Reader.
 */
package com.obvavik.search.flint;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates DocX files by passing their main document XML to the XML translator.
 *
 */
public final class DocXTranslator implements ContentTranslator {

  /**
   * Logs any error to the system log.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocXTranslator.class);

  /**
   * The path to the document within the DocX file.
   */
  private static final String DOCUMENT_PATH = "word/document.xml";
  /**
   * Fallback entry name at the zip root, tried only when word/document.xml is absent.
   */
  private static final String DOCUMENT_PATH2 = "document.xml";


  /**
   * Default constructor.
   */
  public DocXTranslator() { }

  @Override
  public Reader translate(Content content) throws IndexException {
    // Deleted content has nothing to index, so null is returned before any file is opened.
    if (content.isDeleted()) return null;

    File f = content.getFile();
    try {

      XMLTranslator xmlTranslator = new XMLTranslator();

      if (f != null) {

        // open zip file
        try (ZipFile zip = new ZipFile(f)) {

          // get document.xml
          ZipEntry doc = zip.getEntry(DOCUMENT_PATH);
          if (doc == null) {
            doc = zip.getEntry(DOCUMENT_PATH2);
          }

          // not found
          if (doc == null)
            throw new IndexException("Failed to index DocX document as "+DOCUMENT_PATH+" or "+DOCUMENT_PATH2+" cannot be found.", new IllegalArgumentException());
          else {
            // check maxIndexingSize (default is 30Mb)
            int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
            // The entry size is its uncompressed size, and ZipEntry reports -1 when that is
            // unknown, which passes this check. An entry over the limit is indexed as an empty
            // content element marked as coming from a file.
            if (doc.getSize() <= maxSize) {
              // get stream
              InputStream stream = zip.getInputStream(doc);
              return xmlTranslator.translate(stream); // translate
            } else {
              return new StringReader("<content source=\"file\" />");
            }
          }
        }

      } else {

        // get stream
        InputStream stream = content.getSource();
        return xmlTranslator.translate(stream); // translate

      }

    } catch (Throwable te) {
      // Throwable is caught, so the IndexException for a missing entry and any error are both
      // turned into an error element here.
      LOGGER.warn("Could not index the metadata in URI '{}'"+(f == null ? "" : " ("+f.getName()+")"), content.getContentID(), te);
      // The message is escaped so the error element stays well-formed XML, and a null message is
      // replaced by fixed text.
      return new StringReader("<error>"+(te.getMessage() == null? "Unknown error while reading DocX content" : XMLUtils.escapeText(te.getMessage()))+"</error>");
    }

  }
}
