package com.obvavik.search.flint;

import com.obvavik.base.util.WrappingReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;

/**
 * A translator that wraps the content in an <code>index-data</code> element.
 *
 */
public final class PSTranslatorWrapper implements ContentTranslator {

  /**
   * The name of the media type for this translator.
   */
  private final String mediatype;

  /**
   * Which translator to use.
   */
  private final ContentTranslator translator;

  /**
   * Returns a translator wrapper for the given mediatype.
   * (will not translate content)
   *
   * @param mediatype To wrap the content in.
   */
  public PSTranslatorWrapper(String mediatype) {
    this(mediatype, null);
  }

  /**
   * Returns a translator wrapper for the given mediatype.
   *
   * @param mediatype  To wrap the content in.
   * @param translator The translator to use.
   */
  public PSTranslatorWrapper(String mediatype, ContentTranslator translator) {
    this.mediatype = mediatype;
    this.translator = translator;
  }

  /**
   * Returns the index data for the mediatype plus specific extra XML.
   *
   * @return The content wrapped into the index-data element for this mediatype.
   */
  @Override
  public Reader translate(Content content) throws IndexException {
    // The media type is inserted unescaped into the attribute.
    String before = "<index-data mediatype=\"" + this.mediatype + "\">";
    String after = "</index-data>";
    // Test if deleted
    if (content.isDeleted()) return new StringReader(before+"<deleted/>"+after);
    // Include extra XML
    boolean loadContent = true;
    if (content instanceof DocumentContent) {
      DocumentContent docContent = (DocumentContent)content;
      // Test URI
      String uri = docContent.getURIAsPSML();
      if (uri != null) {
        // When a URI fragment exists the document body is replaced by it and the source is not
        // loaded.
        before += uri;
        // Do not search the content
        loadContent = false;
      }
      // Add extra information
      String extras = "";
      String workflow = docContent.getWorkflowXML();
      if (workflow != null) extras = workflow;
      String publications = docContent.getPublicationsXML();
      if (publications != null) extras += publications;
      // Workflow XML comes before publications, both just before the closing tag.
      after = extras + after;
    } else if (content instanceof URLContent) {
      URLContent urlContent = (URLContent) content;
      String extra = urlContent.getExtraXML();
      if (extra != null) after = extra + after;
    } else if (content instanceof XLinkContent) {
      XLinkContent xlinkContent = (XLinkContent) content;
      String publications = xlinkContent.getPublicationsXML();
      if (publications != null) after = publications + after;
    }
    // Return content
    try {
      // The reader may be null when loading is skipped; WrappingReader then gets only before and
      // after.
      Reader reader = getReader(content, this.translator, loadContent);
      return new WrappingReader(reader, before, after);
    } catch (IOException ex) {
      throw new IndexException("Failed to read content", ex);
    }
  }

  /**
   * Returns a reader for the content.
   *
   * @param content     The content to get a reader for.
   * @param translator  The translator to use if available.
   * @param loadContent Whether to load the content when there is no translator.
   *
   * @return The content reader, <code>null</code> if the content is not loaded.
   *
   * @throws IndexException If thrown by the translator or if the file is no longer available.
   */
  private static Reader getReader(Content content, ContentTranslator translator, boolean loadContent) throws IndexException {
    // A wrapped translator takes precedence and loadContent is ignored.
    if (translator != null) return translator.translate(content);
    if (loadContent) {
      InputStream in = content.getSource();
      // Streams are always decoded as UTF-8.
      if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
      try {
        // Files are decoded as UTF-8, like the stream path.
        return new InputStreamReader(new FileInputStream(content.getFile()), StandardCharsets.UTF_8);
      } catch (FileNotFoundException ex) {
        throw new IndexException("File no longer available", ex);
      }
    }
    return null;
  }

}
