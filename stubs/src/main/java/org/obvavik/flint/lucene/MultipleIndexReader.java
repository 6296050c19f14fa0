// Stand-in for the outside library org.obvavik.flint (class MultipleIndexReader), written from its callers.
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One reader over several indexes.
 */
public final class MultipleIndexReader {

  private static final Logger LOGGER = LoggerFactory.getLogger(MultipleIndexReader.class);

  private final List<LuceneIndex> indexes;

  private final List<IndexReader> readers = new ArrayList<>();

  private MultiReader reader = null;

  MultipleIndexReader(List<LuceneIndex> indexes) {
    this.indexes = indexes;
  }

  /**
   * @return a reader over all the indexes, to give back with {@link #releaseSilently()}
   */
  public synchronized IndexReader grab() throws IOException {
    if (this.reader == null) {
      try {
        for (LuceneIndex index : this.indexes) {
          this.readers.add(index.getIndexIO().acquireReader());
        }
        this.reader = new MultiReader(this.readers.toArray(new IndexReader[0]), false);
      } catch (IOException | RuntimeException ex) {
        releaseSilently();
        throw ex;
      }
    }
    return this.reader;
  }

  /**
   * Gives back the readers of the indexes.
   */
  public synchronized void releaseSilently() {
    try {
      if (this.reader != null) this.reader.close();
      for (IndexReader r : this.readers) r.decRef();
    } catch (IOException ex) {
      LOGGER.warn("Failed to release readers", ex);
    } finally {
      this.reader = null;
      this.readers.clear();
    }
  }

}
