// Stand-in for the outside library org.obvavik.flint (class IndexBatch), written from its callers.
package org.obvavik.flint.indexing;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A group of indexing jobs followed as one: the batch ends once its total is computed and that
 * many jobs have run.
 *
 * <p>A clear job counts towards the total, except in a batch made {@link #withClearJob()}, whose
 * total only counts the content.
 */
public final class IndexBatch {

  private static final AtomicLong COUNTER = new AtomicLong();

  private final String id;
  private final String index;
  private final Date creation = new Date();
  private Date start = null;
  private long computedAt = -1;
  private long endedAt = -1;
  private int total = 0;
  private int done = 0;
  private boolean computed = false;
  private boolean clearNotCounted = false;
  private boolean finished = false;
  private IndexListener listener = null;

  /**
   * @param index a description of the index, "[index id]/[name]/[title]"
   */
  public IndexBatch(String index) {
    this.index = index;
    this.id = Long.toString(this.creation.getTime(), 36) + "-" + COUNTER.incrementAndGet();
  }

  /**
   * The batch includes a clear job that its total does not count.
   */
  public IndexBatch withClearJob() {
    this.clearNotCounted = true;
    return this;
  }

  public String getID() {
    return this.id;
  }

  public String getIndex() {
    return this.index;
  }

  public synchronized void increaseTotal() {
    this.total++;
  }

  public synchronized void increaseTotal(int count) {
    this.total += count;
  }

  /**
   * The total is known: the batch ends once that many jobs have run.
   */
  public void setComputed() {
    IndexListener l;
    synchronized (this) {
      this.computed = true;
      this.computedAt = System.currentTimeMillis();
      l = checkFinished();
    }
    if (l != null) l.endBatch(this);
  }

  /**
   * Cancels the batch after the given number of jobs were queued: it ends once those have run.
   */
  public void cancel(int queued) {
    IndexListener l;
    synchronized (this) {
      this.total = queued;
      this.computed = true;
      if (this.computedAt < 0) this.computedAt = System.currentTimeMillis();
      l = checkFinished();
    }
    if (l != null) l.endBatch(this);
  }

  public synchronized int getTotalDocuments() {
    return this.total;
  }

  public Date getCreation() {
    return this.creation;
  }

  public synchronized Date getStart() {
    return this.start;
  }

  /**
   * @return milliseconds from creation to the end (or now)
   */
  public synchronized long getTotalDuration() {
    return (this.endedAt < 0 ? System.currentTimeMillis() : this.endedAt) - this.creation.getTime();
  }

  /**
   * @return milliseconds taken to compute the total
   */
  public synchronized long getComputingDuration() {
    return (this.computedAt < 0 ? System.currentTimeMillis() : this.computedAt) - this.creation.getTime();
  }

  /**
   * @return milliseconds from the first job to the end (or now)
   */
  public synchronized long getIndexingDuration() {
    if (this.start == null) return 0;
    return (this.endedAt < 0 ? System.currentTimeMillis() : this.endedAt) - this.start.getTime();
  }

  /**
   * Called by the index manager when one of its jobs starts.
   *
   * @param l the listener to tell when the batch ends
   * @return true if it is the first job of the batch
   */
  public synchronized boolean jobStarted(IndexListener l) {
    this.listener = l;
    if (this.start != null) return false;
    this.start = new Date();
    return true;
  }

  /**
   * Called by the index manager when one of its jobs has run; ends the batch when complete.
   */
  public void jobEnded(boolean clearJob) {
    IndexListener l;
    synchronized (this) {
      if (!(clearJob && this.clearNotCounted)) this.done++;
      l = checkFinished();
    }
    if (l != null) l.endBatch(this);
  }

  private IndexListener checkFinished() {
    if (this.finished || !this.computed || this.start == null || this.done < this.total) return null;
    this.finished = true;
    this.endedAt = System.currentTimeMillis();
    return this.listener;
  }

  @Override
  public String toString() {
    return "Batch " + this.id + " (" + this.index + ")";
  }

}
