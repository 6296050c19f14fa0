// Test of the stand-in for the outside library org.obvavik.flint.
package org.obvavik.flint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.FacetParameter;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.FieldFacet;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Indexes small XML documents through a batch and finds them by a term, a facet and a page.
 */
public class IndexManagerTest {

  private static final String XSLT = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:param name='group'/>"
      + "<xsl:template match='/note'><documents><document>"
      + "<field name='id' tokenize='false'><xsl:value-of select='@id'/></field>"
      + "<field name='colour' tokenize='false'><xsl:value-of select='@colour'/></field>"
      + "<field name='rank' numeric-type='int' doc-values='sorted-numeric'><xsl:value-of select='@rank'/></field>"
      + "<field name='text'><xsl:value-of select='.'/></field>"
      + "<field name='group' tokenize='false'><xsl:value-of select='$group'/></field>"
      + "</document></documents></xsl:template></xsl:stylesheet>";

  private static final String[] NOTES = {
      "<note id='1' colour='red' rank='3'>apples and pears</note>",
      "<note id='2' colour='blue' rank='1'>apples only</note>",
      "<note id='3' colour='red' rank='2'>cherries</note>",
      "<note id='4' colour='red' rank='4'>more apples</note>" };

  enum Type implements ContentType { NOTE }

  static final class Note implements Content {
    private final String id;
    Note(String id) {
      this.id = id;
    }
    @Override public String getContentID() {
      return this.id;
    }
    @Override public ContentType getContentType() {
      return Type.NOTE;
    }
    @Override public InputStream getSource() {
      return new ByteArrayInputStream(NOTES[Integer.parseInt(this.id) - 1].getBytes(StandardCharsets.UTF_8));
    }
    @Override public String getMediaType() {
      return "application/xml";
    }
    @Override public File getFile() {
      return null;
    }
    @Override public boolean isDeleted() {
      return false;
    }
    @Override public DeleteRule getDeleteRule() {
      return new LuceneDeleteRule("id", this.id);
    }
  }

  static final class NoteIndex extends LuceneIndex {
    NoteIndex(File dir) throws Exception {
      super("notes", dir, new StandardAnalyzer());
    }
    @Override public String getCatalog() {
      return "notes";
    }
    @Override public Collection<FlintField> getFields(Content content) {
      return Collections.singletonList(new FlintField("notes").name("source").tokenize(false).value("test"));
    }
    @Override public Map<String, String> getParameters(Content content) {
      return Collections.singletonMap("group", "g1");
    }
  }

  static final class Listener implements IndexListener {
    final CountDownLatch ended = new CountDownLatch(1);
    int failed = 0;
    @Override public void startJob(IndexJob job) {
    }
    @Override public void endJob(IndexJob job) {
      if (!job.wasSuccessful()) this.failed++;
    }
    @Override public void warn(IndexJob job, String message) {
    }
    @Override public void error(IndexJob job, String message, Throwable throwable) {
    }
    @Override public void startBatch(IndexBatch batch) {
    }
    @Override public void endBatch(IndexBatch batch) {
      this.ended.countDown();
    }
  }

  @Test
  public void indexAndSearch(@TempDir Path tmp) throws Exception {
    Path xslt = Files.write(tmp.resolve("index.xsl"), XSLT.getBytes(StandardCharsets.UTF_8));
    NoteIndex index = new NoteIndex(Files.createDirectory(tmp.resolve("index")).toFile());
    index.setTemplates(Type.NOTE, "application/xml", xslt.toUri());

    Listener listener = new Listener();
    IndexManager manager = new IndexManager(job -> new Note(job.getContentID()), listener, 2, true);
    manager.setDefaultTranslator(content -> new InputStreamReader(content.getSource(), StandardCharsets.UTF_8));
    IndexBatch batch = new IndexBatch("notes/notes/test");
    for (String id : Arrays.asList("1", "2", "3", "4", "1")) {
      manager.indexBatch(batch, id, Type.NOTE, index, null, IndexJob.Priority.LOW, true, null);
    }
    batch.setComputed();
    assertTrue(listener.ended.await(30, TimeUnit.SECONDS));
    assertEquals(0, listener.failed);
    assertEquals(5, batch.getTotalDocuments());

    // a term (document 1 indexed twice is replaced), with the index and template fields
    SearchResults apples = LuceneIndexQueries.query(index, new PredicateSearchQuery("+group:g1 +source:test"), new SearchPaging());
    assertEquals(4, apples.getTotalNbOfResults());
    apples.terminate();

    // a facet on the documents with "apples"
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    FieldFacet colour = FieldFacet.newFacet("colour", searcher.getIndexReader());
    Query withApples = new PredicateSearchQuery("text:apples", index.getAnalyzer(), null).toQuery();
    colour.compute(searcher, withApples);
    LuceneIndexQueries.release(index, searcher);
    assertEquals(Integer.valueOf(2), colour.getValues().get("red"));
    assertEquals(Integer.valueOf(1), colour.getValues().get("blue"));
    Query redApples = Queries.and(withApples, new FacetParameter(colour, "red").toQuery());

    // the second page of 1 hit, by rank, of the red notes with apples
    SearchQuery query = new SearchQuery() {
      @Override public boolean isEmpty() {
        return false;
      }
      @Override public Query toQuery() {
        return redApples;
      }
      @Override public Sort getSort() {
        return new Sort(new org.apache.lucene.search.SortedNumericSortField("rank", SortField.Type.INT));
      }
      @Override public void toXML(XMLWriter xml) {
      }
    };
    SearchPaging paging = new SearchPaging(2, 1);
    SearchResults page = LuceneIndexQueries.query(Collections.singletonList(index), query, paging);
    assertEquals(2, page.getTotalNbOfResults());
    assertEquals(2, paging.getFirstHit());
    assertEquals("2", paging.getPageCount(page.getTotalNbOfResults()));
    int second = page.getScoreDoc()[1].doc;
    assertEquals("4", page.getDocument(second).get("id"));
    page.terminate();

    // the catalog knows the fields
    assertEquals(FlintField.NumericType.INT, Catalogs.getCatalog("notes").getNumericType("rank"));
    manager.stop();
    index.close();
  }

}
