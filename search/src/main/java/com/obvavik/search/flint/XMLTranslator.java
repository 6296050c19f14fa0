package com.obvavik.search.flint;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple translator for XML content.
 */
public final class XMLTranslator implements ContentTranslator {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XMLTranslator.class);

  /**
   * The size of the buffer used by this translator.
   */
  private static final int BUF_SIZE = 2048;

  public XMLTranslator() {
  }

  /**
   * @see org.obvavik.flint.content.ContentTranslator#translate(org.obvavik.flint.content.Content)
   */
  @Override
  public Reader translate(Content content) throws IndexException {
    // skip if deleted
    if (content.isDeleted()) return null;
    // get file
    File f = content.getFile();
    try {
      // if it is a file...
      final InputStream stream;
      if (f != null) {
        // Files larger than the "maxIndexingSize" setting (default 30000000 bytes) are not read at
        // all; an empty content element is indexed instead, so the document still gets an entry
        // but no text.
        int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
        if (f.length() > maxSize) {
          return new StringReader("<content source=\"file\" />");
        }
        stream = new FileInputStream(f);
      } else {
        stream = content.getSource();
      }
      // Both sources go through the same wrapping and well-formedness check, so a file and a
      // stream of the same bytes index the same way.
      return validate(translate(stream), content.getContentID(), f == null ? null : f.getName());
    } catch (Throwable te) {
      LOGGER.warn("Could not index the metadata in URI '{}'" + (f != null ? " ("+ f.getName()+")" : ""), content.getContentID(), te);
      // The message is escaped so the error element stays well-formed even when the message holds
      // markup characters.
      return new StringReader("<error>"+(te.getMessage() == null? "Unknown error while reading XML content" : XMLUtils.escapeText(te.getMessage()))+"</error>");
    }
  }

  /**
   * Read XML from InputStream and wrap the XML into <content></content>
   * The InputStream may not be valid XML.
   *
   * @param stream the stream to read, closed by this method
   * @return the content of the stream wrapped in a content element
   * @throws IOException if the stream could not be read
   */
  public Reader translate(InputStream stream) throws IOException {
    // The whole stream is buffered because the charset must be detected from the bytes before any
    // character can be decoded.
    ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);
    try {
      byte[] tmp = new byte[BUF_SIZE];
      int r;
      while ((r = stream.read(tmp)) != -1)
        out.write(tmp, 0, r);
    } finally {
      // The stream is closed here even when reading fails, so callers hand over ownership of it.
      stream.close();
    }

    ByteBuffer bbuf = ByteBuffer.wrap(out.toByteArray());

    // The charset is detected from the XML bytes themselves rather than assumed, so non-UTF-8
    // documents decode correctly.
    CharBuffer cbuf = CharsetDetector.decodeXML(bbuf);
    // The decoded text is wrapped in a content element; the last argument is passed through to
    // WrappingReader unchanged.
    return new WrappingReader(new CharBufferBackedReader(cbuf), "<content source=\"file\">", "</content>", true);

  }

  /**
   * Reader that works on a character buffer.
   */
  static class CharBufferBackedReader extends Reader {

    /**
     * The buffer.
     */
    private CharBuffer buf;

    /**
     * @param cbuf the buffer to read from.
     */
    CharBufferBackedReader(CharBuffer cbuf) {
      this.buf = cbuf;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      // A null buffer marks a closed reader; reading after close fails instead of returning end of
      // stream.
      if (buf == null) throw new IOException("The stream has been closed.");
      if (!buf.hasRemaining()) return -1;
      // Returns at most what is left, e.g. 100 chars left and len 2048 gives 100, so a short read
      // is normal.
      len = Math.min(len, buf.remaining());
      buf.get(cbuf, off, len);
      return len;
    }

    @Override
    public void close() {
      this.buf = null;
    }

  }

  /**
   * Check that the reader content is valid XML (well-formed).
   *
   * This method never throws exceptions but will always return a content.
   * 
   * @param reader   the XML reader
   * @param contentid the Flint content ID
   * @param filename  the filename being read
   * 
   * @return a reader on the original content if valid; otherwise a minimal XML file that describes the error
   */
  public Reader validate(Reader reader, String contentid, String filename) {
    try {
      // The whole reader is read into memory because it is both checked and returned.
      String content = IOUtils.toString(reader);
      // The text is re-encoded as UTF-8 for the check, matching the Java string rather than the
      // original file bytes.
      List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
      // A null error list counts as well-formed.
      if (errors != null && !errors.isEmpty()) {
        LOGGER.warn("Invalid XML content for URI '{}' ({})", contentid, filename);
        XMLStringWriter errorsXML = new XMLStringWriter(XML.NamespaceAware.No);
        errorsXML.openElement("errors");
        errorsXML.attribute("reason", "Invalid content XML");
        for (String err : errors) {
          errorsXML.element("error", err);
        }
        errorsXML.closeElement();
        // Invalid content is replaced by an errors document listing each problem, so the index
        // still receives valid XML.
        return new StringReader(errorsXML.toString());
      } else {
        return new StringReader(content);
      }
    } catch (Throwable ex) {
      LOGGER.warn("Invalid XML content for URI '{}' ({})", contentid, filename, ex);
      // Unlike translate, a null message is passed straight to escapeText here.
      return new StringReader("<error>Invalid XML content: "+XMLUtils.escapeText(ex.getMessage())+"</error>");
    }
  }

}
