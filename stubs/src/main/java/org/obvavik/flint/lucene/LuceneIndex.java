// Stand-in for the outside library org.obvavik.flint (class LuceneIndex), written from its callers.
package org.obvavik.flint.lucene;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.store.LockObtainFailedException;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexOpenException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintField;

/**
 * An index stored by Lucene in a folder.
 *
 * <p>Content is indexed by transforming the XML of its translator with the XSLT templates set
 * for its content type and media type; the result ("iXML") lists the documents:
 * <pre>{@code <documents><document><field name="..." [tokenize, store, numeric-type, date-format,
 * date-resolution, doc-values]>value</field>...</document>...</documents>}</pre>
 * (attributes as in {@link LuceneUtils#toField}).
 */
public abstract class LuceneIndex extends Index {

  private final String id;

  private final Analyzer analyzer;

  private final IndexIO io;

  private final Map<String, Templates> templates = new ConcurrentHashMap<>();

  /**
   * Opens (or creates) the index.
   *
   * @param id       the index ID
   * @param folder   the folder of the Lucene index
   * @param analyzer the analyzer for tokenized fields
   *
   * @throws IndexOpenException if another writer has the index open
   * @throws IOException if the index cannot be read or created
   */
  protected LuceneIndex(String id, File folder, Analyzer analyzer) throws IOException, IndexException {
    this.id = id;
    this.analyzer = analyzer;
    this.io = new IndexIO(folder, analyzer);
    try {
      this.io.writer();
    } catch (LockObtainFailedException ex) {
      throw new IndexOpenException("Index " + id + " is already open", ex);
    }
  }

  @Override
  public String getIndexID() {
    return this.id;
  }

  public Analyzer getAnalyzer() {
    return this.analyzer;
  }

  public IndexIO getIndexIO() {
    return this.io;
  }

  /**
   * @return the fields added to every document of the content
   */
  public abstract Collection<FlintField> getFields(Content content);

  /**
   * @return the parameters passed to the templates when indexing the content
   */
  public abstract Map<String, String> getParameters(Content content);

  /**
   * @return the templates turning content of that type into iXML, null if none were set
   */
  public Templates getTemplates(ContentType type, String mimeType) {
    return this.templates.get(type + " " + mimeType);
  }

  /**
   * Compiles and sets the templates for content of that type.
   */
  public void setTemplates(ContentType type, String mimeType, URI stylesheet) throws TransformerException {
    Templates t = TransformerFactory.newInstance().newTemplates(new StreamSource(stylesheet.toString()));
    this.templates.put(type + " " + mimeType, t);
  }

  /**
   * Commits and closes the index files; the index reopens when used again.
   */
  public void close() {
    this.io.close();
  }

}
