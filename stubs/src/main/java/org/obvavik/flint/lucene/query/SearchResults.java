// Stand-in for the outside library org.obvavik.flint (class SearchResults), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollectorManager;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hits of a query up to the requested page; {@link #terminate()} gives back the readers.
 */
public final class SearchResults {

  private static final Logger LOGGER = LoggerFactory.getLogger(SearchResults.class);

  private final SearchQuery query;

  private final SearchPaging paging;

  private final IndexSearcher searcher;

  private final TopDocs hits;

  private Closeable release;

  /**
   * Runs the query: the hits are counted exactly and collected up to the end of the page.
   *
   * @param release gives back the reader of the searcher, called by {@link #terminate()}
   */
  public SearchResults(SearchQuery query, SearchPaging paging, IndexSearcher searcher, Closeable release) throws IndexException {
    this.query = query;
    this.paging = paging;
    this.searcher = searcher;
    this.release = release;
    Query q = query.isEmpty() || query.toQuery() == null ? new MatchNoDocsQuery() : query.toQuery();
    Sort sort = query.getSort();
    int n = Math.max(1, paging.getHitsUpToPage());
    try {
      if (sort == null || sort.equals(Sort.RELEVANCE)) {
        this.hits = searcher.search(q, new TopScoreDocCollectorManager(n, Integer.MAX_VALUE));
      } else {
        this.hits = searcher.search(q, new TopFieldCollectorManager(sort, n, Integer.MAX_VALUE));
      }
    } catch (IOException | IllegalStateException | IllegalArgumentException ex) {
      terminate();
      throw new IndexException("Failed to run query " + q, ex);
    } catch (RuntimeException ex) {
      terminate();
      throw ex;
    }
  }

  public SearchQuery query() {
    return this.query;
  }

  public IndexSearcher searcher() {
    return this.searcher;
  }

  public int getTotalNbOfResults() {
    return (int) Math.min(Integer.MAX_VALUE, this.hits.totalHits.value);
  }

  public boolean isEmpty() {
    return this.hits.totalHits.value == 0;
  }

  /**
   * @return the hits from the first to the end of the page
   */
  public ScoreDoc[] getScoreDoc() {
    return this.hits.scoreDocs;
  }

  /**
   * @param id the Lucene ID of a hit
   * @return its stored fields
   */
  public Document getDocument(int id) throws IndexException {
    try {
      return this.searcher.storedFields().document(id);
    } catch (IOException ex) {
      throw new IndexException("Failed to load document " + id, ex);
    }
  }

  /**
   * Gives back the readers; the results cannot load documents afterwards.
   */
  public synchronized void terminate() {
    if (this.release == null) return;
    try {
      this.release.close();
    } catch (IOException ex) {
      LOGGER.warn("Failed to release search results", ex);
    }
    this.release = null;
  }

  /**
   * Writes the query and the hits of the page:
   * {@code <search-results total-results="" page="" page-size="" total-pages=""><query../><result position="" score=""><field name="">value</field>..</result>..</search-results>}
   */
  public void toXML(XMLWriter xml) throws IOException {
    int total = getTotalNbOfResults();
    xml.openElement("search-results", true);
    xml.attribute("total-results", total);
    xml.attribute("page", this.paging.getPage());
    xml.attribute("page-size", this.paging.getHitsPerPage());
    xml.attribute("total-pages", this.paging.getPageCount(total));
    this.query.toXML(xml);
    ScoreDoc[] docs = getScoreDoc();
    for (int i = this.paging.getFirstHit() - 1; i < this.paging.getLastHit(total) && i < docs.length; i++) {
      xml.openElement("result", true);
      xml.attribute("position", i + 1);
      if (!Float.isNaN(docs[i].score)) xml.attribute("score", Float.toString(docs[i].score));
      try {
        for (IndexableField f : getDocument(docs[i].doc).getFields()) {
          String value = Fields.toString(f);
          if (value == null) continue;
          xml.openElement("field");
          xml.attribute("name", f.name());
          xml.writeText(value);
          xml.closeElement();
        }
      } catch (IndexException ex) {
        throw new IOException(ex);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Writes a document as iXML: {@code <document><field name="" ...>value</field>..</document>}.
   *
   * @param position the position of the document in a list, written when above 0
   */
  public static void flintDocumentToXML(FlintDocument document, int position, XMLWriter xml) throws IOException {
    xml.openElement("document", true);
    if (position > 0) xml.attribute("position", position);
    for (FlintField f : document.fields()) {
      xml.openElement("field");
      xml.attribute("name", f.name());
      if (!f.tokenize()) xml.attribute("tokenize", "false");
      if (!f.store()) xml.attribute("store", "false");
      if (f.numeric() != null) xml.attribute("numeric-type", f.numeric().name().toLowerCase());
      if (f.dateFormat() != null) xml.attribute("date-format", f.dateFormat());
      if (f.resolution() != null) xml.attribute("date-resolution", f.resolution().name().toLowerCase());
      if (f.docValues() != FlintField.DocValuesType.NONE) xml.attribute("doc-values", f.docValues().name().toLowerCase().replace('_', '-'));
      if (f.value() != null) xml.writeText(f.value());
      xml.closeElement();
    }
    xml.closeElement();
  }

}
