// Stand-in for the outside library org.obvavik.flint (class IndexJob), written from its callers.
package org.obvavik.flint.indexing;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.obvavik.flint.Requester;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.lucene.LuceneIndex;

/**
 * A queued request to index (or clear) content in an index.
 */
public final class IndexJob implements Comparable<IndexJob> {

  /** Jobs of HIGH priority run before LOW ones. */
  public enum Priority { HIGH, LOW }

  /** The content type of a clear job, which has no content */
  public static final ContentType CLEAR = new ContentType() {
    @Override
    public String toString() {
      return "CLEAR";
    }
  };

  private static final AtomicLong SEQUENCE = new AtomicLong();

  private final long sequence = SEQUENCE.incrementAndGet();
  private final String contentID;
  private final ContentType contentType;
  private final LuceneIndex index;
  private final Requester requester;
  private final Priority priority;
  private final IndexBatch batch;
  private final Map<String, String> parameters;
  private final boolean clear;
  private final boolean slow;
  private volatile boolean success = false;

  /**
   * @param contentID   the content to index, "clear" for a clear job
   * @param contentType its type, {@link #CLEAR} for a clear job
   * @param index       the index to update
   * @param requester   who asked
   * @param priority    the priority
   * @param batch       the batch it belongs to, if any
   * @param parameters  parameters for the index templates
   * @param clear       whether this job empties the index
   * @param slow        whether the job runs in the slow lane
   */
  public IndexJob(String contentID, ContentType contentType, LuceneIndex index, Requester requester, Priority priority,
      IndexBatch batch, Map<String, String> parameters, boolean clear, boolean slow) {
    this.contentID = contentID;
    this.contentType = contentType;
    this.index = index;
    this.requester = requester;
    this.priority = priority == null ? Priority.LOW : priority;
    this.batch = batch;
    this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    this.clear = clear;
    this.slow = slow;
  }

  public String getContentID() {
    return this.contentID;
  }

  public ContentType getContentType() {
    return this.contentType;
  }

  public LuceneIndex getIndex() {
    return this.index;
  }

  public Requester getRequester() {
    return this.requester;
  }

  public IndexBatch getBatch() {
    return this.batch;
  }

  public boolean isBatch() {
    return this.batch != null;
  }

  public boolean isClearJob() {
    return this.clear;
  }

  public boolean wasSuccessful() {
    return this.success;
  }

  public Map<String, String> getParameters() {
    return this.parameters;
  }

  public boolean isSlow() {
    return this.slow;
  }

  public void setSuccessful(boolean success) {
    this.success = success;
  }

  @Override
  public int compareTo(IndexJob o) {
    int p = this.priority.compareTo(o.priority);
    return p != 0 ? p : Long.compare(this.sequence, o.sequence);
  }

  @Override
  public String toString() {
    return (this.clear ? "clear" : this.contentType + ":" + this.contentID) + " in " + this.index.getIndexID();
  }

}
