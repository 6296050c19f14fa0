package com.obvavik.psml;

import com.obvavik.base.document.TransclusionResolver;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A Transclusion Resolver that will transclude and resolve the transclusions within the input PSML.
 */
public class PSMLTransclusionResolver implements TransclusionResolver {

  /**
   * The list of supported media types for that implementation.
   * 
   * @return the list of supported media types.
   */
  @Override
  public final List<String> getSupportedMediaTypes() {
    // A new mutable list is returned on each call, so callers may change it without affecting
    // later results.
    ArrayList<String> types = new ArrayList<>();
    types.add("application/vnd.obvavik.psml+xml");
    types.add("text/xml");
    return types;
  }

  /**
   * Test if the content given as a string actually contains transclusions.
   * 
   * If this method return <code>true</code> then {@link #resolveTransclusions(Reader, Writer, Database, UserDetails)}
   * should be invoked.
   * 
   * If this method returns <code>false</code>, it is not necessary to call 
   * {@link #resolveTransclusions(Reader, Writer, Database, UserDetails)}.
   * Instead, the contents can be used directly as the transclusions have been resolved.
   * 
   * @param content the content to be checked.
   * 
   * @return <code>true</code> if the content has transclusions;
   *         <code>false</code> otherwise.
   */
  @Override
  public final boolean hasTransclusions(String content) {
    // This is a text check for the exact attribute form with a leading space and double quotes, so
    // single-quoted values or other spacing are not detected. Math content is resolved by the same
    // handler.
    return content.indexOf(" type=\"transclude\"") != -1 || content.indexOf(" type=\"math\"") != -1;
  }

  /**
   * Transclusions will be resolved based on the PSML input.
   * 
   * @param content     the raw content, including transclusions.
   * @param out         the Writer where the resolved content will output will be written.
   * @param db          the current database connection.
   * @param userDetails who the action as reported to the source.
   * 
   * @throws IOException If there was an error reading from the content or writing the output.
   */
  @Override
  public final void resolveTransclusions(Reader content, Writer out, Database db, UserDetails userDetails) throws IOException {
    try {
      // A new reader is created per call, so the resolver holds no parser state between calls.
      XMLReader reader = XMLReaderFactory.createXMLReader();
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      // do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(new TransclusionHandler(db, userDetails, out));
      reader.parse(new InputSource(content));
    } catch (SAXException ex) {
      throw new IOException("Failed to read XML input", ex);
    } finally {
      // The input reader is always closed, even when parsing fails; callers must not reuse it.
      content.close();
    }
  }

}
