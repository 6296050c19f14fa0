// Stand-in for the outside library org.obvavik.flint (class Bucket), written from its callers.
package org.obvavik.flint.lucene.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the items with the highest counts, up to a size; of equal counts, the first added wins.
 */
public final class Bucket<T> {

  private final int size;

  private final List<T> items = new ArrayList<>();

  private final List<Integer> counts = new ArrayList<>();

  public Bucket(int size) {
    this.size = size;
  }

  public synchronized void add(T item, int count) {
    int i = 0;
    while (i < this.counts.size() && this.counts.get(i) >= count) i++;
    if (i >= this.size) return;
    this.items.add(i, item);
    this.counts.add(i, count);
    if (this.items.size() > this.size) {
      this.items.remove(this.size);
      this.counts.remove(this.size);
    }
  }

  @Override
  public synchronized String toString() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < this.items.size(); i++) {
      s.append(i == 0 ? "" : ", ").append(this.items.get(i)).append('=').append(this.counts.get(i));
    }
    return s.toString();
  }

}
