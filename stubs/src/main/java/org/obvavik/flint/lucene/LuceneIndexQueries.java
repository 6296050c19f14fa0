// Stand-in for the outside library org.obvavik.flint (class LuceneIndexQueries), written from its callers.
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Readers, searchers and queries on Lucene indexes. Every reader or searcher grabbed must be
 * released.
 */
public final class LuceneIndexQueries {

  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexQueries.class);

  private LuceneIndexQueries() {
  }

  public static IndexReader grabReader(Index index) throws IOException {
    return toLucene(index).getIndexIO().acquireReader();
  }

  public static void release(LuceneIndex index, IndexReader reader) throws IndexException {
    if (reader == null) return;
    try {
      reader.decRef();
    } catch (IOException ex) {
      throw new IndexException("Failed to release reader of " + index.getIndexID(), ex);
    }
  }

  public static void releaseQuietly(Index index, IndexReader reader) {
    if (reader == null) return;
    try {
      reader.decRef();
    } catch (IOException | RuntimeException ex) {
      LOGGER.warn("Failed to release reader of {}", index.getIndexID(), ex);
    }
  }

  public static IndexSearcher grabSearcher(LuceneIndex index) throws IndexException {
    try {
      return new IndexSearcher(index.getIndexIO().acquireReader());
    } catch (IOException ex) {
      throw new IndexException("Failed to open index " + index.getIndexID(), ex);
    }
  }

  public static void release(LuceneIndex index, IndexSearcher searcher) throws IndexException {
    if (searcher != null) release(index, searcher.getIndexReader());
  }

  public static void releaseQuietly(LuceneIndex index, IndexSearcher searcher) {
    if (searcher != null) releaseQuietly(index, searcher.getIndexReader());
  }

  /**
   * Runs a query on an index; the results must be terminated.
   */
  public static SearchResults query(LuceneIndex index, SearchQuery query, SearchPaging paging) throws IndexException {
    IndexSearcher searcher = grabSearcher(index);
    return new SearchResults(query, paging, searcher, () -> releaseQuietly(index, searcher));
  }

  /**
   * Runs a query on several indexes at once; the results must be terminated.
   */
  public static SearchResults query(List<Index> indexes, SearchQuery query, SearchPaging paging) throws IndexException {
    MultipleIndexReader reader = getMultipleIndexReader(indexes);
    try {
      return new SearchResults(query, paging, new IndexSearcher(reader.grab()), reader::releaseSilently);
    } catch (IOException ex) {
      throw new IndexException("Failed to open indexes", ex);
    }
  }

  public static MultipleIndexReader getMultipleIndexReader(List<Index> indexes) {
    List<LuceneIndex> lucene = new ArrayList<>(indexes.size());
    for (Index index : indexes) lucene.add(toLucene(index));
    return new MultipleIndexReader(lucene);
  }

  private static LuceneIndex toLucene(Index index) {
    if (index instanceof LuceneIndex) return (LuceneIndex) index;
    throw new IllegalArgumentException("Not a Lucene index: " + index);
  }

}
