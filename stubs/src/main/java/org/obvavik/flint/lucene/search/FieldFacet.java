// Stand-in for the outside library org.obvavik.flint (class FieldFacet), written from its callers.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/**
 * A facet on the indexed terms of a field.
 */
public final class FieldFacet implements Facet {

  private final String name;

  private Map<String, Integer> counts = Collections.emptyMap();

  private FieldFacet(String name) {
    this.name = name;
  }

  /**
   * @param reader a reader of the index, to check the field is indexed
   * @throws IllegalArgumentException if the field is numeric (it has no terms)
   * @throws IOException if the index cannot be read
   */
  public static FieldFacet newFacet(String name, IndexReader reader) throws IOException {
    FieldInfo info = FieldInfos.getMergedFieldInfos(reader).fieldInfo(name);
    if (info != null && info.getIndexOptions() == org.apache.lucene.index.IndexOptions.NONE && info.getPointDimensionCount() > 0)
      throw new IllegalArgumentException("Field " + name + " is numeric and has no terms for a facet");
    return new FieldFacet(name);
  }

  @Override
  public String name() {
    return this.name;
  }

  @Override
  public Query forValue(String value) {
    return new TermQuery(new Term(this.name, value));
  }

  /**
   * Counts the documents matching the query for each term of the field.
   *
   * @param query the query, null for all documents
   */
  public void compute(IndexSearcher searcher, Query query) throws IOException {
    IndexReader reader = searcher.getIndexReader();
    FixedBitSet matches = new FixedBitSet(Math.max(1, reader.maxDoc()));
    searcher.search(query == null ? new MatchAllDocsQuery() : query, new SimpleCollector() {
      private int base;

      @Override
      protected void doSetNextReader(LeafReaderContext context) {
        this.base = context.docBase;
      }

      @Override
      public void collect(int doc) {
        matches.set(this.base + doc);
      }

      @Override
      public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
      }
    });
    Map<String, Integer> found = new TreeMap<>();
    for (LeafReaderContext leaf : reader.leaves()) {
      org.apache.lucene.index.Terms terms = leaf.reader().terms(this.name);
      if (terms == null) continue;
      TermsEnum te = terms.iterator();
      PostingsEnum postings = null;
      for (BytesRef term = te.next(); term != null; term = te.next()) {
        postings = te.postings(postings, PostingsEnum.NONE);
        int count = 0;
        for (int d = postings.nextDoc(); d != PostingsEnum.NO_MORE_DOCS; d = postings.nextDoc()) {
          if (matches.get(leaf.docBase + d)) count++;
        }
        if (count > 0) found.merge(term.utf8ToString(), count, Integer::sum);
      }
    }
    this.counts = found;
  }

  /**
   * @return the number of matching documents by value, after {@link #compute}
   */
  public Map<String, Integer> getValues() {
    return Collections.unmodifiableMap(this.counts);
  }

}
