/*
 * Tests range parsing and auto-suggest queries against a small in-memory Lucene index. The index
 * helper writes one document per row under a named catalog, and the range test then reads the
 * catalog of that name so field types drive parsing. The auto-suggest test builds queries on the
 * title field and checks match counts as prefix mode, union mode, a filtering condition and the
 * prefix-term limit change.
 */
package com.obvavik.search.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.util.ISO8601;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.Test;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;

public class QueriesTest {

  /**
   * Row columns are size (int), date as yyyy-MM-dd at minute resolution, untokenized label and
   * analyzed title, in that order; the caller closes the returned reader.
   */
  private static DirectoryReader index(String catalog, String[][] docs) throws Exception {
    ByteBuffersDirectory dir = new ByteBuffersDirectory();
    try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
      for (String[] values : docs) {
        FlintDocument doc = new FlintDocument();
        doc.add(new FlintField(catalog).name("pssize").value(values[0]).numeric(FlintField.NumericType.INT));
        doc.add(new FlintField(catalog).name("psmodifieddate").value(values[1]).dateFormat("yyyy-MM-dd")
            .resolution(FlintField.Resolution.MINUTE));
        doc.add(new FlintField(catalog).name("pslabel").value(values[2]).tokenize(false));
        doc.add(new FlintField(catalog).name("pstitle").value(values[3]));
        writer.addDocument(doc.toLuceneDocument());
      }
    }
    return DirectoryReader.open(dir);
  }

  /**
   * Fails unless exactly one range was parsed, then counts the documents its parameter query
   * matches.
   */
  private static int count(IndexSearcher searcher, Collection<Ranges.Range> ranges) throws Exception {
    assertEquals(1, ranges.size());
    return searcher.count(ranges.iterator().next().toParameter().toQuery());
  }

  @Test
  public void testRanges() throws Exception {
    String[][] docs = { { "5", "2019-06-01", "apple", "a" }, { "50", "2020-03-15", "banana", "b" }, { "500", "2021-01-01", "cherry", "c" } };
    try (DirectoryReader reader = index("rangestest", docs)) {
      IndexSearcher searcher = new IndexSearcher(reader);
      Catalog catalog = Catalogs.getCatalog("rangestest");
      // The field type comes from the catalog; curly brackets exclude the bound, an empty bound is open
      List<Ranges.Range> multi = new ArrayList<>(Ranges.createMultiRanges("pssize:[0;50}[50;500]", catalog));
      assertEquals(2, multi.size());
      assertEquals(1, searcher.count(multi.get(0).toParameter().toQuery()));
      assertEquals(2, searcher.count(multi.get(1).toParameter().toQuery()));
      // The curly bracket excludes 5 and the empty upper bound is open, leaving sizes 50 and 500.
      assertEquals(2, count(searcher, Ranges.createMultiRanges("pssize:{5;]", catalog)));
      assertEquals(2, count(searcher, Ranges.createMultiRanges("psmodifieddate:[2020-01-01;]", catalog)));
      // The label is text, so "banana" sorts inside [b;c} while "cherry" sorts after the excluded
      // bound "c".
      assertEquals(1, count(searcher, Ranges.createMultiRanges("pslabel:[b;c}", catalog)));
      // Passes the catalog by name; only 2019-06-01 falls between 2019-01-01T00:00 and the
      // excluded 2020-01-01.
      assertEquals(1, searcher.count(Ranges.createRange("psmodifieddate:[2019-01-01T00:00;2020-01-01}", "rangestest").toParameter().toQuery()));
      // Without a catalog the type is guessed; the facet range holds the bounds as indexed
      assertEquals("[" + DateTools.dateToString(ISO8601.parseAuto("2020-01-01"), DateTools.Resolution.SECOND) + " TO *]",
          Ranges.createRange("psmodifieddate:[2020-01-01;]", null).toFacetRange().toString());
      // Not ranges
      assertFalse(Ranges.isMultiRangeFacet("pssize"));
      // Both bounds empty makes createMultiRanges return null, so this is not a range.
      assertFalse(Ranges.isMultiRangeFacet("pssize:[;]"));
      assertTrue(Ranges.isMultiRangeFacet("pssize:[1;2][3;]"));
      // Two ranges are valid for isMultiRangeFacet, but createRange needs exactly one.
      assertNull(Ranges.createRange("pssize:[1;2][3;]", "rangestest"));
      // "x" cannot be read as a long for the int field, so the whole string is rejected.
      assertNull(Ranges.createMultiRanges("pssize:[x;2]", catalog));
    }
  }

  @Test
  public void testAutoSuggest() throws Exception {
    StringBuilder many = new StringBuilder();
    // The loop runs MAX_PREFIX_TERMS + 1 times, giving 101 distinct words that start with "many",
    // one over the limit.
    for (int i = 0; i <= AutoSuggestQuery.MAX_PREFIX_TERMS; i++) many.append(" many").append(i);
    String[][] docs = { { "1", "2020-01-01", "a", "Document management" }, { "2", "2020-01-01", "b", "Docs overview" },
        { "3", "2020-01-01", "a", "Dog food" }, { "4", "2020-01-01", "a", many.toString() } };
    try (DirectoryReader reader = index("suggesttest", docs)) {
      IndexSearcher searcher = new IndexSearcher(reader);
      List<String> fields = Arrays.asList("pstitle");
      AutoSuggestQuery query = new AutoSuggestQuery("doc", fields, new StandardAnalyzer(), null);
      // Before compute the query is null, so the query reports empty.
      assertTrue(query.isEmpty());
      query.compute(reader);
      // The analyzer lowercases the titles, so the prefix "doc" reaches "document" and "docs" but
      // not "dog".
      assertEquals(2, searcher.count(query.toQuery()));
      assertFalse(query.isIncomplete());
      // Only the last term is a prefix, and every term is required unless the results are united
      query = new AutoSuggestQuery("management doc", fields, new StandardAnalyzer(), null);
      query.compute(reader);
      // "management" must match exactly and "doc" as a prefix, which only the first title does.
      assertEquals(1, searcher.count(query.toQuery()));
      query = new AutoSuggestQuery("manage doc", fields, new StandardAnalyzer(), null);
      query.compute(reader);
      // "manage" is not the last term, so it is an exact term that no title holds.
      assertEquals(0, searcher.count(query.toQuery()));
      query.setUnionTermResults(true);
      query.compute(reader);
      // With SHOULD clauses the "doc" prefix alone matches the first two titles.
      assertEquals(2, searcher.count(query.toQuery()));
      query = new AutoSuggestQuery("manage doc", fields, new StandardAnalyzer(), null);
      query.setPrefixLastTermOnly(false);
      query.compute(reader);
      // Both terms are prefixes now, and only "Document management" has words for both.
      assertEquals(1, searcher.count(query.toQuery()));
      // The condition filters the suggestions
      query = new AutoSuggestQuery("do", fields, new StandardAnalyzer(), new TermQuery(new Term("pslabel", "a")));
      query.compute(reader);
      // "do" matches three titles; the label filter keeps documents 1 and 3.
      assertEquals(2, searcher.count(query.toQuery()));
      // Too many words for a prefix
      query = new AutoSuggestQuery("many", fields, new StandardAnalyzer(), null);
      query.compute(reader);
      assertTrue(query.isIncomplete());
      // Only the 100 most frequent words are kept, yet they still reach the single document
      // holding them.
      assertEquals(1, searcher.count(query.toQuery()));
    }
  }

}
