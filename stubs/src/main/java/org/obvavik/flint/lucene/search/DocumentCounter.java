// Stand-in for the outside library org.obvavik.flint (class DocumentCounter), written from its callers.
package org.obvavik.flint.lucene.search;

import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Counts the documents a query matches.
 */
public final class DocumentCounter extends SimpleCollector {

  private int count = 0;

  @Override
  public void collect(int doc) {
    this.count++;
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }

  public int getCount() {
    return this.count;
  }

}
