// Stand-in for the outside library org.obvavik.flint (class OpenIndexManager), written from its callers.
package org.obvavik.flint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.flint.lucene.IndexIO;

/**
 * Keeps at most a number of indexes open, closing the least recently used ones.
 */
public final class OpenIndexManager {

  private static final Map<IndexIO, Boolean> OPEN = new LinkedHashMap<>(16, 0.75f, true);

  private static int maxOpened = 50;

  private OpenIndexManager() {
  }

  public static synchronized void setMaxOpenedIndexes(int max) {
    maxOpened = Math.max(1, max);
  }

  /**
   * Marks an index as just used and closes the least recently used ones over the limit.
   */
  public static void used(IndexIO io) {
    List<IndexIO> toClose = new ArrayList<>();
    synchronized (OpenIndexManager.class) {
      OPEN.put(io, Boolean.TRUE);
      Iterator<IndexIO> it = OPEN.keySet().iterator();
      while (OPEN.size() - toClose.size() > maxOpened && it.hasNext()) {
        IndexIO eldest = it.next();
        if (eldest != io) toClose.add(eldest);
      }
      for (IndexIO c : toClose) OPEN.remove(c);
    }
    for (IndexIO c : toClose) c.close();
  }

  /**
   * Forgets an index that was closed.
   */
  public static synchronized void closed(IndexIO io) {
    OPEN.remove(io);
  }

}
