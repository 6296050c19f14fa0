/*
 * Receives Flint indexing callbacks for job and batch starts and ends, warnings and errors, wraps
 * each in an IndexEvent and passes it to the inherited info, warn or error methods. Each
 * IndexEvent renders itself as text and as a job XML element. It also derives the group ID, group
 * name, ticket, title and start/end type that ticket logs use to group entries. When a batch ends,
 * the catalog of its index is saved if it is a help batch or the group's current reindexing batch.
 * In the reindexing case, the reindexing is stopped and the group index may be closed first.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.search.GroupIndexReindexing;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.IndexUtils;
import com.obvavik.search.flint.PSContentType;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;

/**
 * A log that logs index events and errors.
 *
 */
public final class PSIndexListener extends XLoggerAdaptor implements IndexListener {

  /**
   * To help parsing index events.
   *
   */
  private static enum EventType {

    /**
     * When a new job has been setup.
     */
    START,

    /**
     * When a job is being submitted to the index
     */
    INDEX,

    /**
     * When the job has completed successfully.
     */
    COMPLETE,

    /**
     * If a job fails
     */
    FAIL

  };

  /**
   * <p>To generate individual events.</p>
   *
   */
  private static final class IndexEvent implements XLoggable {

    /**
     * The event type
     */
    private final EventType _type;

    /**
     * The associated job
     */
    private final IndexJob _job;

    /**
     * The associated batch
     */
    private final IndexBatch _batch;

    /**
     * The associated message
     */
    private final String _message;

    /**
     * Creates a new batch event.
     * @param type  The event type
     * @param batch The associated batch
     */
    public IndexEvent(EventType type, IndexBatch batch) {
      // The job and message stay null, so toString and toXMLLog take the batch branch.
      this._type = type;
      this._job = null;
      this._batch = batch;
      this._message = null;
    }

    /**
     * With no message, toXMLLog writes a self-closing job element.
     */
    public IndexEvent(EventType type, IndexJob job) {
      this._type = type;
      this._job = job;
      this._batch = null;
      this._message = null;
    }

    /**
     * The message becomes the escaped text of the job element in toXMLLog and a " - message"
     * suffix in toString.
     */
    public IndexEvent(EventType type, IndexJob job, String message) {
      this._type = type;
      this._job = job;
      this._batch = null;
      this._message = message;
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      // This gives, for example, "[INDEX] - msg Requester=... Index=12/acme Content=..." for a job
      // event.
      out.append("[").append(this._type.toString()).append(']');
      if (this._message != null) {
        out.append(" - ").append(this._message);
      }
      if (this._job != null) {
        out.append(" Requester=").append(this._job.getRequester().getRequesterID());
        out.append(" Index=").append(this._job.getIndex().getIndexID());
        // The requester is cast to PSRequester, so a job from any other requester type raises
        // ClassCastException here.
        out.append('/').append(((PSRequester)this._job.getRequester()).groupName());
        out.append(" Content=").append(getContentID(this._job));
        out.append('/').append(this._job.getContentType().toString());
      } else if (this._batch != null) {
        out.append(" Batch=").append(this._batch.getID());
        if (this._batch.getIndex() != null) {
          out.append(" Index=").append(this._batch.getIndex());
        }
        out.append(" Documents=").append(this._batch.getTotalDocuments());
        out.append(" Duration=").append(this._batch.getTotalDuration());
      }
      return out.toString();
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      // Every attribute value goes through attribute(), which escapes it. The element is closed
      // with text content only when a message exists.
      xml.append("<job");
      xml.append(" type=\"").append(this._type.toString()).append('"');
      if (this._job != null) {
        attribute(xml, "process", this._job.getRequester().getRequesterID());
        if (this._job.getBatch() != null) {
          attribute(xml, "batch", this._job.getBatch().getID());
        }
        attribute(xml, "index", this._job.getIndex().getIndexID());
        attribute(xml, "contenttype", this._job.getContentType().toString());
        attribute(xml, "contentid", getContentID(this._job));
      } else if (this._batch != null) {
        attribute(xml, "batch", this._batch.getID());
        // Batch creation and start times are written in ISO 8601 date-time format.
        attribute(xml, "created", ISO8601.DATETIME.format(this._batch.getCreation().getTime()));
        attribute(xml, "started", ISO8601.DATETIME.format(this._batch.getStart().getTime()));
        attribute(xml, "computing", String.valueOf(this._batch.getComputingDuration()));
        attribute(xml, "indexing", String.valueOf(this._batch.getIndexingDuration()));
        attribute(xml, "documents", String.valueOf(this._batch.getTotalDocuments()));
        attribute(xml, "total", String.valueOf(this._batch.getTotalDuration()));
      }
      if (this._message != null) {
        xml.append('>').append(XMLUtils.escapeText(this._message)).append("</job>");
      } else {
        xml.append(" />");
      }
    }

    @Override
    public Long getGroupID() {
      // toGroupID gives the first segment of a batch index or a job's index ID. The ID must be
      // numeric, since Long.valueOf throws NumberFormatException otherwise.
      String id = PSIndexListener.toGroupID(this._job, this._batch);
      return id != null? Long.valueOf(id) : null;
    }

    @Override
    public String getGroup() {
      // check batch
      if (this._batch != null) {
        // For a batch index such as "12/acme/Reindex", the second segment "acme" is the group. It
        // is rejected when it is a prefix of "help" or "urls", so "12/help" gives null.
        if (this._batch.getIndex() != null && this._batch.getIndex().indexOf('/') > 0) {
          String[] parts = this._batch.getIndex().split("/");
          if (parts.length > 1 && !"help".startsWith(parts[1]) && !"urls".startsWith(parts[1])) return parts[1];
        }
        return null;
      }
      return this._job == null? null : ((PSRequester) this._job.getRequester()).groupName();
    }

    @Override
    public String getTicket() {
      // The ticket is the batch ID for batch events and the job's batch ID for batched jobs.
      // Otherwise it falls back to the requester ID.
      if (this._batch != null) return this._batch.getID();
      if (this._job == null) return null;
      if (this._job.getBatch() != null) return this._job.getBatch().getID();
      return this._job.getRequester().getRequesterID();
    }

    @Override
    public String getUser() {
      // No user is recorded for index events.
      return null;
    }

    @Override
    public String getTitle() {
      if (this._batch != null) {
        // The third index segment is the title, for example "Reindex" in "12/acme/Reindex".
        // Shorter or missing indexes fall back to "Batch Indexing".
        if (this._batch.getIndex() != null && this._batch.getIndex().indexOf('/') > 0) {
          String[] parts = this._batch.getIndex().split("/");
          if (parts.length > 2) return parts[2];
        }
        return "Batch Indexing";
      }
      return this._job == null? null : ((PSRequester)this._job.getRequester()).process();
    }

    @Override
    public TYPE getType() {
      // Jobs inside a batch get no type, so only the batch events mark the ticket's boundaries.
      // START maps to START, COMPLETE and FAIL map to END, and INDEX gives null.
      if (this._job != null && this._job.isBatch()) return null;
      return this._type == EventType.START? TYPE.START :
        this._type == EventType.COMPLETE || this._type == EventType.FAIL? TYPE.END : null;
    }

    /**
     * Appends name="value" with a leading space and the value escaped for use in an attribute.
     */
    private static void attribute(Appendable xml, String name, String value) throws IOException {
      xml.append(' ');
      xml.append(name).append('=').append('"');
      xml.append(XMLUtils.escapeAttValue(value));
      xml.append('"');
    }

    /**
     * Returns the content ID associated with this job. This means with URI content
     * it returns the resource ID.
     *
     * @return  The content ID associated with this job.
     */
    private static String getContentID(IndexJob job) {
      // The help index keeps the raw content ID. For URL, folder and document content, the first
      // resolved URI ID is used. Otherwise a comment content ID is used when one can be resolved,
      // and the raw ID is the last fallback.
      if ("help".equals(job.getIndex().getIndexID())) return job.getContentID();
      ContentType ctype = job.getContentType();
      if (ctype == PSContentType.URL || ctype == PSContentType.FOLDER || ctype == PSContentType.DOCUMENT) {
        Long[] ids = IndexUtils.getURIContentIDs(job.getContentID());
        if (ids != null) return String.valueOf(ids[0]);
      }
      Long id = IndexUtils.getCommentContentID(job.getContentID());
      return id == null? job.getContentID() : String.valueOf(id);
    }

  }

  /**
   * Default constructor.
   */
  public PSIndexListener() {
    super("Index");
  }

  // Implementation of IndexListener interface

  @Override
  public void warn(IndexJob job, String msg) {
    // A warning is logged as an INDEX event that carries the message.
    warn(new IndexEvent(EventType.INDEX, job, msg));
  }

  @Override
  public void error(IndexJob job, String msg, Throwable throwable) {
    // The wrapper is dropped only when an IndexException's cause is a TransformerException. Every
    // other throwable is logged as it is.
    if (throwable instanceof IndexException && throwable.getCause() != null && throwable.getCause() instanceof TransformerException) {
      // we only want the cause
      error(new IndexEvent(EventType.INDEX, job, msg), throwable.getCause());
    } else {
      error(new IndexEvent(EventType.INDEX, job, msg), throwable);
    }
  }

  @Override
  public void endJob(IndexJob job) {
    // A successful job is logged at info level as COMPLETE, and a failed one at error level as
    // FAIL. TASK jobs are skipped only on success, so their failures are still logged.
    if (job.wasSuccessful()) {
      if (job.getContentType() != PSContentType.TASK) { // We don't want tasks
        info(new IndexEvent(EventType.COMPLETE, job));
      }
    } else {
      error(new IndexEvent(EventType.FAIL, job));
    }
  }

  @Override
  public void startJob(IndexJob job) {
    // TASK jobs get no START event, which matches the skipped COMPLETE in endJob.
    if (job.getContentType() != PSContentType.TASK) { // We don't want tasks
      info(new IndexEvent(EventType.START, job));
    }
  }

  @Override
  public void startBatch(IndexBatch batch) {
    // A batch START event is logged at info level.
    info(new IndexEvent(EventType.START, batch));
  }

  @Override
  public void endBatch(IndexBatch batch) {
    // COMPLETE is logged before any catalog handling, and a batch without an index stops right
    // after it.
    info(new IndexEvent(EventType.COMPLETE, batch));
    if (batch.getIndex() == null) return;
    String[] parts = batch.getIndex().split("/");
    // A numeric first segment is a group ID, for example 12 in "12/acme". A "help" index saves the
    // help catalog instead, and any other index, such as "urls", only gets logged.
    if (parts.length != 0 && parts[0].matches("^\\d+$")) {
      Long groupid = Long.parseLong(parts[0]);
      // Cleanup runs only when this batch is the group's tracked reindexing batch.
      if (GroupIndexReindexing.isReindexingBatch(groupid, batch.getID())) {
        IndexMaster master = IndexMaster.getInstance();
        if (GroupIndexReindexing.stopReindexing(groupid))
          master.closeIndex(groupid);
        // The group catalog is saved whether or not stopReindexing returned true.
        Catalogs.save(master.getCatalog(groupid));
      }
    } else if (parts.length != 0 && "help".equals(parts[0])) {
      Catalogs.save("help");
    }
  }

  /**
   * The batch is checked before the job. Help and urls indexes, batches without an index, and a
   * case where both arguments are null all give null. Otherwise the result is the first segment of
   * the batch index or the job's index ID, for example "12" for the batch index "12/acme".
   */
  private static String toGroupID(IndexJob job, IndexBatch batch) {
    // batch
    if (batch != null && batch.getIndex() != null && (batch.getIndex().startsWith("help/") || batch.getIndex().equals("help"))) {
      return null;
    } else if (batch != null && batch.getIndex() != null && (batch.getIndex().startsWith("urls/") || batch.getIndex().equals("urls"))) {
      return null;
    } else if (batch != null && batch.getIndex() != null)
      return batch.getIndex().split("/")[0];
    else if (batch != null)
      return null;
    // job
    if (job != null && "help".equals(job.getIndex().getIndexID()))
      return null;
    else if (job != null && "urls".equals(job.getIndex().getIndexID()))
      return null;
    return job != null? job.getIndex().getIndexID() : null;
  }
}
