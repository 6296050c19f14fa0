package com.obvavik.export;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A XML Transformer that will relativise the path of the images and links.
 *
 * <p>The relativisation of the path assume that the folder will exist in the context of the export,
 * in this case the work directory.
 *
 */
public final class PathsRelativiser extends DefaultHandler {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PathsRelativiser.class);

  /**
   * The XMLWriter to create the XML document.
   */
  private final XMLWriter xml;

  /**
   * Database
   */
  private final Database database;

  /**
   * Relative path to root context where the relativisation must stop.
   */
  private final String context;

  /**
   * Relative path to group's root context where the relativisation must stop.
   */
  private final String groupRoot;

  /**
   * Parent folder of the document processed.
   */
  private final String parentFolder;

  /**
   * The paths of the images that could not be converted to a file path.
   */
  private final List<String> failedImagePaths = new ArrayList<>();

  /**
   * Whether to fail if it encounters an error.
   */
  private boolean failOnFirstError = true;

  /**
   * Relativise the path.
   *
   * @param out         The output
   * @param folder      The parent folder
   * @param ctxt        The export's context from which the relativisation stop
   * @param groupctxt   The group's context from which the relativisation stop
   * @param db          The database
   */
  public PathsRelativiser(Writer out, String folder, String ctxt, String groupctxt, Database db) {
    this.xml = new XMLWriterNSImpl(out);
    this.parentFolder = folder;
    // Contexts are URL-encoded and end with exactly one "/". The folder is kept as given but is
    // compared by prefix against these, so it must use the same encoding.
    this.context = RuleUtils.URLEncodeFilepath(ctxt.replaceAll("/$", ""))+'/';
    this.groupRoot = RuleUtils.URLEncodeFilepath(groupctxt.replaceAll("/$", ""))+'/';
    this.database = db;
  }

  public void setFailOnFirstError(boolean fail) {
    this.failOnFirstError = fail;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      // An empty namespace URI is passed as null so the element is written without a namespace.
      this.xml.openElement(Strings.isEmpty(uri)? null : uri, localName, false);
      // Attributes are written straight after the element is opened, before any child content.
      for (int i = 0; i < attributes.getLength(); i++) {
        attribute(localName, i, attributes);
      }
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      this.xml.closeElement();
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void startDocument() throws SAXException {
    try {
      this.xml.xmlDecl();
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      // The output is only flushed; the Writer stays open and belongs to the caller.
      this.xml.flush();
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException e) {
      error(e);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    try {
      this.xml.writePI(target, data);
    } catch (IOException e) {
      error(e);
    }
  }

  /**
   * @return the missing images
   */
  public List<String> getFailedImagePaths() {
    return this.failedImagePaths;
  }

  /**
   * Wrap an IOException to a SAXException
   *
   * @param e the IOException
   * @throws SAXException
   */
  private void error(IOException e) throws SAXException {
    // Any write failure ends parsing as a SAXException.
    throw new SAXException("Failed to write XML to output: "+e.getMessage());
  }

  /**
   * Process the attribute for the element if it is a locator in the XML
   *
   * @param elemName   The current element local name
   * @param index      The index of the attribute processed
   * @param attributes The attributes to process
   * @throws IOException
   */
  private void attribute(String elemName, int index, Attributes attributes) throws IOException {
    String attname = attributes.getLocalName(index);
    String attvalue = attributes.getValue(index);
    // Only src on graphic and image, and href on the xref elements, are rewritten. Every other
    // attribute is copied as is.
    if (("graphic".equals(elemName) || "image".equals(elemName)) && "src".equals(attname)) {
      // resolve the image source
      String siteprefix = TemplateConstants.get("sitePrefix");
      if (attvalue.startsWith(siteprefix+"/uri/")) {
        try {
          // The ID is the text after "<sitePrefix>/uri/" with every non-digit removed, e.g.
          // "/ps/uri/123.png" gives 123. No digits, or a number too large for a long, raises
          // NumberFormatException.
          Long id = Long.parseLong(attvalue.substring(siteprefix.length()+5).replaceAll("[^\\d]", ""));
          URI imageURI = DatabaseQuery.getURIById(this.database, id);
          if (imageURI == null) {
            LOGGER.error("Failed to retrieve URI from image src {}", attvalue);
            // Failures are recorded in both modes. When failing fast, startElement turns the
            // IOException into a SAXException and parsing stops; otherwise the src is written
            // unchanged.
            this.failedImagePaths.add(attvalue);
            if (this.failOnFirstError) throw new IOException("Failed to retrieve URI from image src "+attvalue);
          } else {
            attvalue = ExportUtils.relativiseFullPath(imageURI.getPath(), this.parentFolder, this.context, this.groupRoot);
          }
        } catch (NumberFormatException ex) {
          LOGGER.error("Failed to retrieve URI from image src {}: {}", attvalue, ex.getMessage());
          this.failedImagePaths.add(attvalue);
          if (this.failOnFirstError) throw new IOException("Failed to retrieve URI from image src "+attvalue, ex);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to retrieve URI from image src {}: {}", attvalue, ex.getMessage());
          this.failedImagePaths.add(attvalue);
          if (this.failOnFirstError) throw new IOException("Failed to retrieve URI from image src "+attvalue, ex);
        }
      } else {
        // Relative image paths are first made absolute against the document's folder, because
        // relativiseFullPath expects a full path.
        if (!attvalue.startsWith("/")) {
          attvalue = RuleUtils.computeFullPath(this.parentFolder, attvalue);
        }
        attvalue = ExportUtils.relativiseFullPath(attvalue, this.parentFolder, this.context, this.groupRoot);
      }
    } else if (("xref".equals(elemName) || "blockXref".equalsIgnoreCase(elemName) || "reversexref".equals(elemName)) && "href".equals(attname)) {
      // Links flagged external="true" are left unchanged.
      if (!"true".equals(attributes.getValue("external"))) {
        // separate query string
        int qMark = attvalue.indexOf('?');
        // The query string is split off so the ".xml" rename and prefix tests apply to the path
        // only; "doc.xml?x=1" keeps "?x=1" at the end.
        String after = qMark == -1? "" : attvalue.substring(qMark);
        String path = qMark == -1? attvalue : attvalue.substring(0, qMark);
        // make relative paths absolute
        if (!path.startsWith("/")) {
          path = RuleUtils.computeFullPath(this.parentFolder, path);
        }
        // add query string back
        attvalue = ExportUtils.relativiseFullPath(path, this.parentFolder, this.context, this.groupRoot)+after;
      }
    }
    // add attribute to result
    this.xml.attribute(
        Strings.isEmpty(attributes.getURI(index))? null : attributes.getURI(index),
        attname, attvalue);
  }

}
